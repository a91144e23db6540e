/*
 * Stand-in for the web page and the browser that host the TreeAlign applet; not part of the
 * applet. The properties file named on the command line holds the page's <param> values.
 *
 * Run: java -cp target/classes stubs/TreeAlignPage.java stubs/example.properties
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import javax.swing.JFrame;

import edu.vt.vbi.patric.applets.treealign.TreeAlign;

public class TreeAlignPage implements AppletStub {
    private Properties params;

    TreeAlignPage(Properties params) {
        this.params = params;
        }

    public String getParameter(String name) {
        return params.getProperty(name);
        }

    public boolean isActive() {
        return true;
        }

    /**
     * A browser's stub gives the page's URL here, but this one gives null; getCodeBase and
     * getAppletContext below also give null instead of the host's values.
     */
    public URL getDocumentBase() {
        return null;
        }

    public URL getCodeBase() {
        return null;
        }

    public AppletContext getAppletContext() {
        return null;
        }

    public void appletResize(int width, int height) {
        }

    public static void main(String[] args) throws IOException {
        Properties params = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            params.load(in);
            }

        TreeAlign applet = new TreeAlign();
        applet.setStub(new TreeAlignPage(params));
        applet.init();

        // The size an applet tag would give.
        JFrame frame = new JFrame("TreeAlign");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        frame.setSize(1000, 600);
        frame.setVisible(true);
        applet.start();
        }
    }
