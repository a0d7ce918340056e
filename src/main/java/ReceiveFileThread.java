import java.awt.BorderLayout;
import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Receives the file that the other client's SendFileThread sends. The thread listens on port 6110
 * from its creation, so the sender's connection is not refused while the user picks where to save
 * the file, then writes the bytes into that file through 'receiveFileIn'.
 */
class ReceiveFileThread extends Thread {
	private ServerSocket serverSocket;
	private Socket fileRead;
	private String fileName;
	private long fileLength; // length of bytes in file
	private BufferedInputStream receiveFileIn;
	private BufferedOutputStream writeFile;
	private Conversation con;
	private JPanel panelContainer;
	private JPanel panel;
	private JProgressBar progress;
	private boolean fromSender;

	private Color backgroundColor = new Color(140, 170, 230);

	public ReceiveFileThread(String fileName, long fileLength, JPanel panelContainer, Conversation con) throws Exception {
		this.fileName = fileName;
		this.fileLength = fileLength;
		this.panelContainer = panelContainer;
		this.con = con;
		serverSocket = new ServerSocket(6110);
	}

	/**
	 * Asks where to save, accepts the sender's connection and copies the bytes, showing the
	 * transfer in the panel. Cancel in the save dialog stops both sides.
	 */
	public void run() {
		File saveFile = con.saveFile(fileName);
		if (saveFile == null) {
			con.stopFileSharing("StopReceiver");
			con.fileSharingCanceledNotify("StopSender");
			return;
		}
		long read = 0;
		try {
			fileRead = serverSocket.accept();
			receiveFileIn = new BufferedInputStream(fileRead.getInputStream());
			writeFile = new BufferedOutputStream(new FileOutputStream(saveFile));

			panel = new JPanel(new BorderLayout());
			panel.setBackground(backgroundColor);
			progress = new JProgressBar(0, 100);
			progress.setStringPainted(true);
			panel.add(new JLabel("Receiving " + fileName), BorderLayout.NORTH);
			panel.add(progress, BorderLayout.CENTER);
			panelContainer.add(panel);
			panelContainer.revalidate();

			byte[] buffer = new byte[4096];
			int c;
			while (read < fileLength && (c = receiveFileIn.read(buffer)) != -1) {
				writeFile.write(buffer, 0, c);
				read += c;
				progress.setValue((int) (100 * read / fileLength));
			}
			writeFile.flush();
		} catch (Exception e) {
			System.out.println("Read File I\\O Exception thrown!!!" + e);
		}
		// A transfer that ends early was stopped by the sender, whose notice follows; this side
		// only cleans up.
		if (read == fileLength && !fromSender) {
			con.updateGUI(con.clientStatus.getUser() + ":" + "  " + "File " + fileName + " received", null, true, true, "sendMessage");
			con.fileReceiving = false;
			con.fileSharing.setEnabled(true);
			closeAll();
		} else {
			stopReceiveFile();
		}
	}

	private void closeAll() {
		try {
			serverSocket.close();
			if (fileRead != null)
				fileRead.close();
			if (writeFile != null)
				writeFile.close();
		} catch (Exception ex) {
			System.out.println("file receive stopped");
		}
		if (panel != null) {
			panelContainer.remove(panel);
			panelContainer.revalidate();
			panelContainer.repaint();
		}
	}

	/**
	 * Stops a running transfer from outside the thread. fromSender is set before the sockets are
	 * closed, so run() does not send cancel messages back. The conversation's controls come
	 * back.
	 */
	public void stopReceiveFile() {
		fromSender = true;
		closeAll();
		con.fileReceiving = false;
		con.disabledAllExceptSpecificField("mediaButton");
	}
}
