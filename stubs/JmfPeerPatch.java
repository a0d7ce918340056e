import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Build step for JMF, not part of the programs. JMF 2.1.1e's control panel calls
 * java.awt.Component.getPeer(), which Java 9 removed, so adding a player's control panel to a
 * window throws NoSuchMethodError. This rewrites that call in the few JMF classes that make it and
 * writes the classes, read from the JMF jar, into the build's output folder, where they come before
 * the JMF jar on the class path. Where the peer is only asked whether it is a LightweightPeer, the
 * call becomes Component.isLightweight(), so the panels go on painting their lightweight buttons
 * and slider; every other call answers null, as the method did for a component without a peer.
 */
public class JmfPeerPatch {
    static final String[] CLASSES = {"com/sun/media/ui/DefaultControlPanel", "com/sun/media/ui/BufferedPanel",
            "com/sun/media/ui/BufferedPanelLight"};

    public static void main(String[] args) throws Exception {
        for (String name : CLASSES) {
            ClassNode node = new ClassNode();
            try (InputStream in = new URL(javax.media.Manager.class.getResource("Manager.class"), "/" + name + ".class").openStream()) {
                new ClassReader(in).accept(node, 0);
            }
            for (MethodNode method : node.methods) {
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode) || !((MethodInsnNode) insn).name.equals("getPeer")
                            || !((MethodInsnNode) insn).desc.equals("()Ljava/awt/peer/ComponentPeer;"))
                        continue;
                    AbstractInsnNode next = insn.getNext();
                    if (next.getOpcode() == Opcodes.INSTANCEOF && ((TypeInsnNode) next).desc.equals("java/awt/peer/LightweightPeer")) {
                        method.instructions.remove(next);
                        method.instructions.set(insn, new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/awt/Component", "isLightweight", "()Z"));
                    } else {
                        method.instructions.insertBefore(insn, new InsnNode(Opcodes.POP));
                        method.instructions.set(insn, new InsnNode(Opcodes.ACONST_NULL));
                    }
                }
            }
            ClassWriter writer = new ClassWriter(0);
            node.accept(writer);
            File out = new File(args[0], name + ".class");
            out.getParentFile().mkdirs();
            Files.write(out.toPath(), writer.toByteArray());
        }
    }
}
