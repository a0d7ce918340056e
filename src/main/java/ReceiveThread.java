import java.net.Socket;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the documents the server sends to this client and hands each one to
 * Client.messageReceived, until listen is cleared or the connection ends.
 */
public class ReceiveThread extends Thread {
    public volatile boolean listen = true ;
    private Socket socket ;
    private Client client ;
    
    public ReceiveThread(Socket socket, Client client) {
        this.socket = socket;
        this.client = client;
    }
    
    public void run() {
        try {
            DocumentReader reader = new DocumentReader(socket.getInputStream());
            while (listen) {
                // A failure while reading or handling one document leaves the reading going.
                try {
                    Document message = reader.read();
                    if (message == null)
                        break;
                    client.messageReceived(message);
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Stopped listening to the server");
    }
}
