/*
 * Append-only styled text pane: each append call adds a string at the end of the pane's own
 * DefaultStyledDocument with a foreground colour and bold and italic settings. The one-argument
 * form writes plain black text, and insert failures are reported in a dialog rather than thrown.
 */
import java.awt.Color;

import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class AttributedTextArea extends JTextPane {

   /**
    * The same document is installed through setDocument in the constructor, so text inserted here
    * is what the pane displays.
    */
   private DefaultStyledDocument m_defaultStyledDocument;

 
   public AttributedTextArea() {
      super();
      m_defaultStyledDocument = new DefaultStyledDocument();
      setDocument(m_defaultStyledDocument);
      
   }

   public void append(String string, Color color, boolean bold, boolean italic) {
      try {
         SimpleAttributeSet attr = new SimpleAttributeSet();
         StyleConstants.setForeground(attr, color);

        
         if (bold) {
            StyleConstants.setBold(attr, true);
         }
         else {
            StyleConstants.setBold(attr, false);
         }

         if (italic) {
            StyleConstants.setItalic(attr, true);
         }
         else {
            StyleConstants.setItalic(attr, false);
         }

         // Inserting at getLength() puts the new text after everything already present, and it
         // carries only the attributes built above.
         m_defaultStyledDocument.insertString(m_defaultStyledDocument.getLength(), string, attr);
      }
      catch(Exception e) {
         JOptionPane.showMessageDialog(this, "Error:" + e.toString());
      }
   }

   public void append(String string) {
      append(string, Color.black, false, false);
   }

}
