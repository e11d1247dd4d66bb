/*
 * Appends serialized Engine snapshots to one file, each as a record of an 8-byte data length, an
 * 8-byte time from engine.t() and then the object stream bytes. The constructor deletes any
 * existing file so records start fresh, and each write call opens the file, appends at its end and
 * closes it. After deserialization the file name is passed through InfernoOIS.adjustOutputPath.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

/**
 * Writes successive snapshots to a file.
 */
public class SnapshotWriter implements Serializable {
    static final long serialVersionUID = 1L;
    
    public class SnapshotWriterInitException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public SnapshotWriterInitException(String errorMessage, Throwable cause) {
            super(errorMessage, cause);
        }
    }
    
    private String d_filename;
    
    public SnapshotWriter(String filename) throws SnapshotWriterInitException {
        d_filename = filename;
        
        try {
            File f = new File(filename);
    
            if (f.exists()) {
                Files.delete(f.toPath());
            }
        }
        catch (Exception e) {
            // Failures from the existence check or the deletion are rethrown carrying the original
            // message and cause.
            throw new SnapshotWriterInitException(e.getMessage(), e.getCause());
        }
    }
    
    public String getFilename() {
        return d_filename;
    }
    
    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_filename = InfernoOIS.adjustOutputPath(in, d_filename);
    }
    
    public void write(Engine engine) throws IOException {
        try (final RandomAccessFile ras = new RandomAccessFile(d_filename, "rw")) {
            try (final BufferedOutputStream bas = new BufferedOutputStream(Channels.newOutputStream(ras.getChannel()))) {
                final FileChannel channel = ras.getChannel();
                // Seeking to the end makes each call append; for an empty file begin is 0 and
                // dataBegin 16, and an object stream of 1000 bytes gives end 1016 and a stored
                // length of 1000.
                channel.position(channel.size());
                final long begin = channel.position();
                final DataOutputStream dos = new DataOutputStream(bas);
                // placeholder header, rewritten once the data size is known
                dos.writeLong(-1);
                dos.writeDouble(Double.NaN);
                // Flushing pushes the buffered bytes into the channel; otherwise channel.position
                // would not yet count them.
                dos.flush();
                long dataBegin = channel.position();
                final InfernoOOS oos = new InfernoOOS(bas);
                oos.writeSnapshot(engine);
                oos.flush();
                final long end = channel.position();
                // Seeking back to begin lets the next writes overwrite the -1 and NaN placeholders
                // in place.
                channel.position(begin);
                dos.writeLong(end - dataBegin);
                dos.writeDouble(engine.t());
                dos.flush();
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable t) {
            throw new IOException(t);
        }
    }
}
