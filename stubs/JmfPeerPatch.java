import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Build step for JMF, not part of the programs. JMF 2.1.1e's control panel calls
 * java.awt.Component.getPeer(), which Java 9 removed, so adding a player's control panel to a
 * window throws NoSuchMethodError. This rewrites that call in the few JMF classes that make it to
 * answer null, as the method did for a component without a native peer, and writes the classes
 * into the build's output folder, where they come before the JMF jar on the class path.
 */
public class JmfPeerPatch {
    static final String[] CLASSES = {"com/sun/media/ui/DefaultControlPanel", "com/sun/media/ui/BufferedPanel",
            "com/sun/media/ui/BufferedPanelLight"};

    public static void main(String[] args) throws Exception {
        for (String name : CLASSES) {
            ClassReader reader;
            try (InputStream in = JmfPeerPatch.class.getClassLoader().getResourceAsStream(name + ".class")) {
                reader = new ClassReader(in);
            }
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                public MethodVisitor visitMethod(int access, String method, String desc, String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, method, desc, signature, exceptions)) {
                        public void visitMethodInsn(int opcode, String owner, String called, String calledDesc, boolean isInterface) {
                            if (called.equals("getPeer") && calledDesc.equals("()Ljava/awt/peer/ComponentPeer;")) {
                                super.visitInsn(Opcodes.POP);
                                super.visitInsn(Opcodes.ACONST_NULL);
                            } else {
                                super.visitMethodInsn(opcode, owner, called, calledDesc, isInterface);
                            }
                        }
                    };
                }
            }, 0);
            File out = new File(args[0], name + ".class");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), writer.toByteArray());
        }
    }
}
