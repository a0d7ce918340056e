import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JPanel;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;

/**
 * Sends a selected file to the other client. The thread opens the file and
 * transmits it through the BufferedOutputStream 'sendFileOut' over a socket
 * on port 6110. The 'hostName' is the other client's address.
 */
class SendFileThread extends Thread {
	private Socket fileWrite;
	private String hostName;
	private String outputFileName;
	private BufferedInputStream readFile;
	private BufferedOutputStream sendFileOut;
	private File sendFile;
	private Conversation con;
	private JPanel panel;
	private JPanel panelContainer;
	private JPanel statusPanel;
    private int fileLength; // length of bytes in file
    private ProgressMonitorInputStream in;
    private boolean fromReceiver;

    private Color backgroundColor = new Color(140, 170, 230);
    private Color buttonColor = new Color(100, 135, 220);


	/**
	 * Takes the file name of the file to be transmitted and the other
	 * client's address.
	 */
	public SendFileThread(String fileName, String hostName, Conversation con, JPanel panelContainer) {
		outputFileName = fileName;
		this.hostName = hostName;
		this.con =con;
		this.panelContainer =panelContainer;
	}
	
	/**
	 * Waits one second, opens the socket and the file, then transmits the
	 * file byte by byte via sendFileOut.
	 */
	public void run() {

		try {
			// The connection is attempted only after this one-second pause; an interrupt just
			// shortens the pause and the transfer still goes ahead.
			sleep(1000);
		}catch(InterruptedException ie){
			System.out.println("Write Thread Interrupted");
		}

		try {  // open socket
			// Port 6110 is fixed, so the other client must be listening on it at hostName.
			fileWrite = new Socket(hostName, 6110);
			System.out.println("Write File Socket Opened");
			System.out.println("Write Socket InetAddress = "+fileWrite.getInetAddress());
		}catch(Exception ex){
			System.out.println("Error with fileWrite!!!");
			// Nothing can be sent without the connection: the receiver is told to stop, and this
			// side gives the button back.
			con.fileSharingCanceledNotify("StopReceiver");
			con.stopFileSharing("StopSender");
			return;
		}
		    
		sendFile = new File(outputFileName);
		System.out.println("File to send does exist    = "+sendFile.exists());
		System.out.println("File to send can be read   = "+sendFile.canRead());

		// The progress dialog is parented to con; pressing its Cancel makes read() throw, and that
		// lands in the catch below as a stopped transfer.
		try { // open file 
		      in = new ProgressMonitorInputStream(con,"Reading"
                  +sendFile,new FileInputStream(sendFile));
					  
		} catch(FileNotFoundException ex){
			ex.printStackTrace();
		System.out.print("actual length =" + sendFile.length());
		    fileLength = (int)sendFile.length();
		System.out.print("int length =" +fileLength);

		} catch (IOException e) {
             System.out.println("Write File I\\O Exception thrown!!!"+e);
             e.printStackTrace();
		}
	    try {
	    	sendFileOut = new BufferedOutputStream(fileWrite.getOutputStream());
	    	panel = new JPanel(new BorderLayout());
	    	 panel.setBackground(backgroundColor);
	    	 statusPanel = new JPanel(new FlowLayout());
	    	 statusPanel.setBackground(backgroundColor);
	    } catch (IOException e) {
	             System.out.println("Write File I\\O Exception thrown!!!"+e);
	             e.printStackTrace();
        }
        
	    try { 
	       
        	int c = 0;
        	int read = 0;
        	// Copies one byte per call until read() returns -1 at end of file, flushing each byte
        	// to the socket at once.
        	while ((c = in.read()) != -1) {
        		
  		            read += c;
        	 	         
       	    	sendFileOut.write(c);
	            sendFileOut.flush();
	           
            }
            // Reached only when the whole file was read without an exception.
            con.updateGUI(con.clientStatus.getUser()+":"+"  "+"Transfer completed",null,true,true,"sendMessage");
            con.fileSending=false;
           
        } catch(Exception e) {
             System.out.println("Write File I\\O Exception thrown!!!"+e);
             // stopSendFile sets fromReceiver before closing the streams, so a failure caused by
             // that stop does not send cancel messages back to the other side.
             if (con.isFileSending()&& !fromReceiver) {
                 System.out.println("con.isFileSending() "+con.isFileSending());
                
                // The receiver is told to stop before the local sender state is cleared.
                con.fileSharingCanceledNotify("StopReceiver");
                con.stopFileSharing("StopSender");
                con.fileSharing.setEnabled(true);
             }
        }finally {
	       try {
	    
	     	    closeIn();
		    sendFileOut.close();
		    fileWrite.close();
		    con.fileSharing.setEnabled(true);
	       } catch (IOException ioex) {
                    System.out.println("I\\O Exception"+ioex);
    	            ioex.getStackTrace();};
	     	     } //end of finally
    }
  
  /**
   * Closes the file and its progress dialog on the event thread. Closed from another thread while
   * the event thread disposes the dialog (its Cancel, or the other close), the dispose can be lost
   * and the closing thread waits for ever.
   */
  private void closeIn() {
                  SwingUtilities.invokeLater(new Runnable() {
                      public void run() {
                          try {
                              if (in != null)
                                  in.close();
                          } catch (IOException e) {
                          }
                      }
                  });
  }

  /**
   * Stops a running transfer from outside the thread. fromReceiver must be set before the streams
   * are closed, because closing them makes run() fail and its catch checks this flag.
   */
  public void stopSendFile() {
                  try {  
		    fromReceiver = true;
		    System.out.println("fromReceiver------------------"+fromReceiver);
                    closeIn();
                    if (readFile != null) {
                        readFile.close();
                    }
		    if (fileWrite != null)
		        fileWrite.close();
		    if (sendFileOut != null)
		        sendFileOut.close();
		} catch (Exception ex) {
		     System.out.println("file receive stopped");
                }
		    con.fileSending=false;
		            
		    if(con!=null) {
	    	      con.sound.setEnabled(true);
		      con.startsound.setEnabled(true);
		      con.startsoundItem.setEnabled(true);
		      con.startmedia.setEnabled(true);
		      con.media.setEnabled(true);
		      con.mediaplayer.setEnabled(true);
		      con.startvideo.setEnabled(true);
		      con.video.setEnabled(true);
                    }
                  
      }
}
