/*
 * Eclipse message console that shows text in four colored streams and also appends the text of its
 * document changes to a backup file on disk. The constructor creates and colors the streams, opens
 * the file named after the console inside a consoleLog directory, sets water marks, and finally
 * registers itself as listener on its own document. Streams are cached by key in the streams map
 * and created lazily by their getters. Each document change then reaches documentChanged, which
 * writes the new text in the workbench encoding, and dispose closes the file stream.
 */
package org.quanenix.console;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.WorkbenchEncoding;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

public class Console extends MessageConsole implements IDocumentListener {

    /**
     * Stream colors as RGB triples: default black, received red, warning red plus blue, info blue;
     * applied through updateColor.
     */
    protected static final RGB RGB_DEFAULT = new RGB(0, 0, 0);
    protected static final RGB RGB_RECEIVED = new RGB(255, 0, 0);
    protected static final RGB RGB_WARNING = new RGB(255, 0, 255);
    protected static final RGB RGB_INFO = new RGB(0, 0, 255);

    /**
     * Keys into the streams map, one per kind of stream.
     */
    protected static final String DEFAULT = "DEFAULT";
    protected static final String RECEIVED = "RECEIVED";
    protected static final String INFO = "INFO";
    protected static final String WARNING = "WARNING";

    private File backup = null;
    /**
     * Stays null if the backup file could not be opened; documentChanged and dispose both check
     * for that before using it.
     */
    FileOutputStream out = null;

    public Console(String name, ImageDescriptor imageDescriptor) {
        super(name, imageDescriptor);
        // Runs after super(...) returns, when the streams field initializer has already run, so
        // the lazy getters can fill the map.
        initConsole();
        // The backup path is the console directory plus the console name and ".console"; for
        // example, a console named "Console" logs to consoleLog/Console.console.
        setBackup(new File(getConsoleDirectory(), getBackupName()));
        try {
            // FileOutputStream truncates an existing file of the same name, so each new console
            // with that name starts with an empty log.
            out = new FileOutputStream(getBackup());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.err.println("Failed to create File for console "
                    + name);
        }
        // Lets the console trim its shown document once it passes 500000 characters, down to about
        // 400000; the backup file is only appended to and is not shortened by this.
        setWaterMarks(400000, 500000);
        IDocument document = getDocument();
        // Registered last, after the stream is open, so later changes can be mirrored to the file.
        document.addDocumentListener(this);
    }

    private String getBackupName() {
        return getName() + ".console";
    }

    /**
     * If a "configuration" directory exists in the working directory, logs go to "consoleLog"
     * relative to it; otherwise they go under the platform install location. Missing directories
     * are created, and null is returned if creation fails.
     */
    private File getConsoleDirectory() {
        File file = new File("configuration");
        if (file.exists() && file.isDirectory()) {
            file = new File("consoleLog");
        } else {
            String path = Platform.getInstallLocation().getURL().getPath();
            file = new File(path, "consoleLog");
        }
        if (!file.exists()) {
            if (file.mkdirs()) {
            } else {
                return null;
            }
        }
        return file;
    }

    public Console(String name) {
        this(name, null);
    }

    public Console() {
        this("Console", null);
    }

    /**
     * Lazily filled cache holding one MessageConsoleStream per key; a getter creates and colors
     * the stream on its first request.
     */
    protected HashMap<String, MessageConsoleStream> streams = new HashMap<String, MessageConsoleStream>();

    /**
     * Creates all four streams up front through their getters; updateColor only queues work when a
     * stream's current color differs from the wanted one.
     */
    private void initConsole() {
        updateColor(getDefaultStream(), RGB_DEFAULT);
        updateColor(getReceivedStream(), RGB_RECEIVED);
        updateColor(getInfoStream(), RGB_INFO);
        updateColor(getWarningStream(), RGB_WARNING);
    }

    public MessageConsoleStream getDefaultStream() {
        MessageConsoleStream stream = streams.get(DEFAULT);
        if (stream == null) {
            stream = new MessageConsoleStream(this);
            streams.put(DEFAULT, stream);
            RGB rgb = RGB_DEFAULT;
            updateColor(stream, rgb);
        }
        return stream;
    }

    /**
     * get MessageConsoleStream for displaying Received information.
     *
     * @return
     */
    public MessageConsoleStream getReceivedStream() {
        MessageConsoleStream stream = streams.get(RECEIVED);
        if (stream == null) {
            stream = new MessageConsoleStream(this);
            streams.put(RECEIVED, stream);
            RGB rgb = RGB_RECEIVED;
            updateColor(stream, rgb);
        }
        return stream;
    }

    /**
     * get MessageConsoleStream for displaying warning information.
     *
     * @return
     */
    public MessageConsoleStream getWarningStream() {
        MessageConsoleStream stream = streams.get(WARNING);
        if (stream == null) {
            stream = new MessageConsoleStream(this);
            streams.put(WARNING, stream);
            RGB rgb = RGB_WARNING;
            updateColor(stream, rgb);
        }
        return stream;
    }

    /**
     * get MessageConsoleStream for displaying Information.
     *
     * @return
     */
    public MessageConsoleStream getInfoStream() {
        MessageConsoleStream stream = streams.get(INFO);
        // Unlike the other getters, this one also replaces a closed stream, so info output keeps
        // working after the cached stream is closed.
        if (stream == null || stream.isClosed()) {
            stream = new MessageConsoleStream(this);
            streams.put(INFO, stream);
            RGB rgb = RGB_INFO;
            updateColor(stream, rgb);
        }
        return stream;
    }

    /**
     * update the color of MessageConsoleStream.
     *
     * @param stream
     * @param color
     */
    public static void updateColor(final MessageConsoleStream stream,
            final RGB color) {
        // A null stream or color is ignored.
        if (stream == null || color == null) {
            return;
        }
        final Color current = stream.getColor();
        // Skips the UI round trip when the stream already shows the wanted RGB.
        if ((current == null) || (!color.equals(current.getRGB()))) {
            // The color change is queued on the display thread; the previous Color is disposed
            // only after the new one is set, which frees its native resource.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    stream.setColor(new Color(null, color));
                    if (current != null) {
                        current.dispose();
                    }
                }
            });
        }
    }

    @Override
    protected void dispose() {
        // Closes the backup stream after the console itself is disposed; a close failure is only
        // printed.
        super.dispose();
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isClosed() {
        // A console without a document counts as closed.
        return getDocument() == null;
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        // fText is the inserted text of the change, so deletions add nothing to the file.
        String txt = event.fText;
        if (out != null) {
            try {
                // Encoded with the workbench default encoding; an IOException is printed, and the
                // change still appears in the console.
                out
                        .write(txt.getBytes(WorkbenchEncoding
                                .getWorkbenchDefaultEncoding()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final File getBackup() {
        return backup;
    }

    private final void setBackup(File backup) {
        this.backup = backup;
    }

}
