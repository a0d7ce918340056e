import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One signed-in client on the server side: a thread that reads the documents of one connection
 * and acts on their root tag. A sign-in adds the user to the server, a disconnect removes it, and
 * every other document is routed by the server to the user named in its "to" attribute.
 */
public class User extends Thread {
    private Socket socket ;
    private Server server ;
    private OutputStream output ;
    private String username ;
    private String userIP ;
    
    public User(Socket socket, Server server) {
        this.socket = socket;
        this.server = server;
    }
    
    public void run() {
        try {
            output = socket.getOutputStream();
            DocumentReader reader = new DocumentReader(socket.getInputStream());
            Document message;
            while ((message = reader.read()) != null) {
                String tag = message.getDocumentElement().getTagName();
                if (tag.equalsIgnoreCase("user")) {
                    login(message.getDocumentElement());
                }
                else if (tag.equalsIgnoreCase("disconnect")) {
                    synchronized (server) {
                        server.removeUser(username);
                    }
                    socket.close();
                    return;
                }
                else {
                    synchronized (server) {
                        server.sendMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The connection dropped without a disconnect: the server pings everyone and drops the
        // dead users, this one among them.
        try {
            socket.close();
        } catch (IOException e) {
        }
        synchronized (server) {
            server.checkOnlinestatus();
        }
    }
    
    /**
     * A blank name, or one already online, gets nameInUse and the connection stays open for
     * another try.
     */
    private void login(Element root) throws Exception {
        String name = root.getTextContent();
        synchronized (server) {
            if (username == null && !name.trim().equals("") && server.findUserIndex(name) == -1) {
                username = name;
                userIP = root.getAttribute("userIP");
                server.addUser(this);
                send(server.getUsers());
                return;
            }
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document nameInUse = builder.newDocument();
        nameInUse.appendChild(nameInUse.createElement("nameInUse"));
        send(nameInUse);
    }
    
    public String getUsername() {
        return username;
    }
    
    public String getUserIP() {
        return userIP;
    }
    
    public void send(Document message) {
        ping(message);
    }
    
    /**
     * Writes the document the way Client.send does and answers whether that worked.
     */
    public synchronized boolean ping(Document message) {
        try {
            Transformer serializer = TransformerFactory.newInstance().newTransformer();
            serializer.transform(new DOMSource(message), new StreamResult(output));
            output.flush();
            return true;
        } catch (Exception e) {
            System.out.println("Unable to send to " + username + ": " + e);
            return false;
        }
    }
}
