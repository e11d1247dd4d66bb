/*
 * Indexes and restores engine snapshots stored back to back in one file, each entry being a long
 * size and a double time header followed by that many bytes of data. getSnapshots scans the
 * headers into a list of SnapshotInfo entries. openSnapshot takes one entry, seeks to its data and
 * reads an Engine through InfernoOIS, optionally cutting off everything after it.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;

public class SnapshotReader {
    
    /**
     * pos is the byte offset just past the entry's header, so openSnapshot can seek straight to
     * the data.
     */
    public static class SnapshotInfo {
        public final long pos;
        public final long size;
        public final double t;
        
        /**
         * Constructor
         * @param pos - position of data in the file.
         * @param size - the size of the data.
         * @param t - the time of the snapshot.
         */
        public SnapshotInfo(long pos, long size, double t) {
            super();
            this.pos = pos;
            this.size = size;
            this.t = t;
        }
    }
    
    /**
     * Get a list of snapshots from snapshot file.
     * @param file - the file to read from.
     * @return - the list of snapshots.
     */
    public static List<SnapshotInfo> getSnapshots(File file) {
        final List<SnapshotInfo> infos = new ArrayList<>();
        try (final FileInputStream fis = new FileInputStream(file)) {
            while (true) {
                // DataInputStream does no buffering, so its reads keep the channel position of fis
                // exact.
                final DataInputStream ois = new DataInputStream(fis);
                final long size = ois.readLong();
                final double t = ois.readDouble();
                // A size of -1 or a NaN time marks the end of the entries.
                if (size == -1 || Double.isNaN(t)) {
                    break;
                }
                else {
                    final long pos = fis.getChannel().position();
                    infos.add(new SnapshotInfo(pos, size, t));
                    // Skipping size bytes lands on the next header; e.g. data starting at 16 with
                    // size 100 puts the next header at 116.
                    fis.getChannel().position(pos + size);
                }
            }
        }
        catch (Throwable e) {
            // end of file or an unreadable entry ends the list
        }
        return infos;
    }
    
    public static Engine openSnapshot(File file,
                                      SnapshotInfo snapshot,
                                      boolean truncate) throws IOException {
        try (final RandomAccessFile fis = new RandomAccessFile(file, "rw")) {
            fis.getChannel().position(snapshot.pos);
            final BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(fis.getChannel()));
            final InfernoOIS ois = new InfernoOIS(bis, file);
            if (ois.canOpenVersion()) {
                final Engine engine = ois.readSnapshot();
                if (truncate) {
                    // Keeps this snapshot and drops every later one, so new writes follow it.
                    fis.getChannel().truncate(snapshot.pos + snapshot.size);
                }
                return engine;
            }
            else {
                throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
            }
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable t) {
            // Other failures are wrapped so that callers only handle IOException.
            throw new IOException(t);
        }
    }
}
