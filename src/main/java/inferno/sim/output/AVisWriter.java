package inferno.sim.output;

import inferno.InfernoPrefs;
import inferno.io.SerializedOutputStream;
import inferno.sim.KB;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import thunderheadeng.util.SystemProps;

/**
 * Abstract class that encapsulates the logic for writing simulation output in the Avis format
 */
public abstract class AVisWriter implements Serializable, Closeable {
    static final long serialVersionUID = 1L;
    
    private static final Logger LOGGER = Logger.getLogger(AVisWriter.class.getName());

    private static final int MAX_FRAME_IX_BLOCK = 30*1024;

    private final int d_version, d_flags;
    private final SerializedOutputStream d_stream;
    private transient DataOutputStream d_dataStream;
    private long d_sessionIdLoc = -1;
    private final InterleavedBlockWriter d_frameIxBlockWriter;

    /**
     * @param filename  Filename to write to
     * @param version   Version number of AVis
     * @param flags     Bit fields indicating extended AVis options
     * @throws FileNotFoundException
     */
    public AVisWriter(String filename, int version, int flags) throws FileNotFoundException
    {
        d_version = version;
        d_flags = flags;
        d_stream = new SerializedOutputStream(filename);
        d_dataStream = inferno.sim.Output.openBinStream(d_stream);
        d_frameIxBlockWriter = new InterleavedBlockWriter(this, MAX_FRAME_IX_BLOCK);
        d_frameIxBlockWriter.setWriteInSingleBlock(true);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        d_dataStream = inferno.sim.Output.openBinStream(d_stream);

        // restore session id to now
        long currpos = getPos();
        setPos(d_sessionIdLoc);
        writeSessionId(d_dataStream);
        setPos(currpos);

        d_frameIxBlockWriter.deserialize();
    }
    
    /**
     * @return Data output stream of this AVisWriter
     */
    protected DataOutputStream getStream() {
        return d_dataStream;
    }

    /**
     * Closes the underlying data stream.
     */
    @Override
    public void close()
    {
        inferno.sim.Output.close(d_dataStream);        
    }

    /**
     * In charge of writing any data specific to the current AVis format. In subclass's
     * responsibility.
     * @param kb        Knowledge base
     * @param oos       Output stream
     */
    protected abstract void writeCustomHeaderData(KB kb, DataOutputStream oos) throws IOException;

    /**
     * Writes the AVis header. Must be called before a frame is written.
     * @param kb
     */
    public void writeHeader(KB kb)
    {
        DataOutputStream oos = d_dataStream;
        try {
            oos.writeInt(d_version);
            oos.writeInt(d_flags);
            d_sessionIdLoc = getPos();
            writeSessionId(oos);
            writeCustomHeaderData(kb, d_dataStream);
            d_frameIxBlockWriter.init();
            oos.flush();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.toString(), e);
        }
    }
    protected void writeSessionId(DataOutputStream oos) throws IOException
    {
        long sessionid = Calendar.getInstance().getTimeInMillis();
        if(SystemProps.isDefined(InfernoPrefs.SID_OVERRIDE))
            sessionid = (Long) SystemProps.get(InfernoPrefs.SID_OVERRIDE);
        oos.writeLong(sessionid);
    }

    /** Returns the current position in the stream; requires a potentially expensive call to flush */
    protected long getPos() throws IOException
    {
        d_dataStream.flush();
        return d_stream.getChannel().position();
    }

    protected void setPos(long pos) throws IOException
    {
        d_dataStream.flush();
        d_stream.getChannel().position(pos);
    }

    /**
     * Write the position of an avis frame.  This is performed separately from the writing of the frame data itself;
     * the index is written into fixed-size blocks that are interleaved with the frame data.
     * @param t Simulation time of the frame in seconds
     * @param frameix Frame index -- actual position in the file from which the frame starts
     */
    protected void writeFrameIx(double t, long frameix) throws IOException
    {
        byte numBytesForLoc = numBytesToWriteVal(frameix);
        int numBytes = numBytesForLoc + 1 /*for encoding number of bytes*/ + 4 /*for float*/;
        ByteArrayOutputStream os = new ByteArrayOutputStream(numBytes);
        DataOutputStream ds = new DataOutputStream(os);

        //write the frame index as a byte count followed by its bytes, least significant first
        ds.writeByte(numBytesForLoc);
        for(byte m = 0; m < numBytesForLoc; ++m)
            ds.writeByte((byte)((frameix >>> (m*8)) & 0xFF));
        ds.writeFloat((float)t);

        d_frameIxBlockWriter.beginWrite();
        d_frameIxBlockWriter.write(os.toByteArray());
        d_frameIxBlockWriter.endWrite();
        d_dataStream.flush();
    }

    /** Returns the minimum number of bytes required to store the given value */
    private static byte numBytesToWriteVal(long val)
    {
        int numBits = 64 - Long.numberOfLeadingZeros(val);
        byte numBytes = (byte)(numBits/8);
        return numBits%8==0 ? numBytes : (byte)(numBytes+1);
    }

    /**
     * Kind of an ugly class that runs on top of the underlying output stream to ensure that the frame ix is written
     * as individual blocks of a given size.  The writer needs to support:
     * - initialize the block size
     * - moving to the position of the "next block," which may be a new block that will have its next block pointer filled in
     * - determine where the next block is.
     * - move to end of the file to write the block to
     * - move back to the position where the blocks start, to read from them
     * - come back to what the previous position was, to continue writes
     *
     * Writes in general start from the tracked next write position, with no knowledge of the current position
     * of the underlying stream.
     */
    protected static class InterleavedBlockWriter extends OutputStream implements Serializable
    {
        static final long serialVersionUID = 1L;

        private final AVisWriter d_writer;
        private final List<Long> d_blockPositions;

        private final long d_blockSize;

        /** The current block being written, 0-indexed. */
        private int d_currBlock = 0;

        /** The next position writes will be starting from.  Expected to always be set correctly. */
        private long d_nextWritePos = -1;

        /** Position to use when writing a new block */
        private long d_newBlockPos = -1;

        /** True if each write should be kept within a single block rather than split across blocks */
        private boolean d_fitWritesInSingleBlock = false;

        public InterleavedBlockWriter(AVisWriter writer, int blockSize)
        {
            d_blockPositions = new ArrayList<>();
            d_writer = writer;
            d_blockSize = blockSize;
        }

        /** Must be called before init */
        public void setWriteInSingleBlock(boolean status)
        {
            d_fitWritesInSingleBlock = status;
        }

        /** Must save block size at the current position */
        public void init() throws IOException
        {
            d_writer.d_dataStream.writeInt((int)d_blockSize);
            d_newBlockPos = d_writer.getPos();
            d_currBlock = -1;

            //allocate the first block
            nextBlock();

            //ensure we leave the writer in the end position -- this is where the blocks start
            d_writer.setPos(d_blockPositions.get(d_currBlock) + d_blockSize);
        }

        private void nextBlock() throws IOException
        {
            d_currBlock++;

            if(d_currBlock < d_blockPositions.size()) {
                //already allocated, simply move to the "next" pointer to begin writes here
                long currBlockPos = d_blockPositions.get(d_currBlock);
                d_nextWritePos = currBlockPos + Long.BYTES;
                d_writer.setPos(d_nextWritePos);
            }
            else {
                //allocate a new block, which means we need to write to the previous block a pointer to this one

                assert d_currBlock == d_blockPositions.size();
                long currBlockPos = d_newBlockPos;

                d_blockPositions.add(currBlockPos);

                if(d_currBlock > 0) {
                    d_writer.setPos(d_blockPositions.get(d_currBlock-1));
                    d_writer.d_dataStream.writeLong(currBlockPos);
                }

                d_nextWritePos = currBlockPos + Long.BYTES;
                d_newBlockPos = currBlockPos + d_blockSize;

                LOGGER.log(Level.FINER, "writing new block " + currBlockPos);

                d_writer.setPos(currBlockPos);
                DataOutputStream oos = d_writer.d_dataStream;

                //write reserved space, where the next block pointer will be written when needed
                oos.writeLong(-1);

                //fill block
                long numBytesLeft = d_blockSize - Long.BYTES;
                for(long m = 0; m < numBytesLeft; ++m)
                    oos.writeByte(0);

                //this is where we want to be!
                d_writer.setPos(d_nextWritePos);
            }
        }

        public void deserialize() throws IOException
        {
            long pos = d_writer.getPos();

            //fill the remainder of the incomplete block
            assert d_currBlock == d_blockPositions.size() - 1;
            long currBlockPos = d_blockPositions.get(d_currBlock);
            long numBytesLeft = d_blockSize - (d_nextWritePos - currBlockPos);
            d_writer.setPos(currBlockPos);
            d_writer.d_dataStream.writeLong(-1);

            d_writer.setPos(d_nextWritePos);
            for(long m = 0; m < numBytesLeft; ++m)
                d_writer.d_dataStream.writeByte(0);

            d_writer.setPos(pos);
        }

        public void beginWrite() throws IOException
        {
            d_newBlockPos = d_writer.getPos();
            d_writer.setPos(d_nextWritePos);
        }

        /** Usually called after writing the frame index */
        public void endWrite() throws IOException
        {
            d_writer.setPos(d_newBlockPos);
        }

        public long getPos()
        {
            return d_nextWritePos;
        }

        /** Sets the writer to the given position and updates the current block */
        public void setPos(long pos) throws IOException
        {
            int i = Collections.binarySearch(d_blockPositions, pos);
            if(i < 0) {
                //insertion point
                i = Math.max(0, -i - 2);
            }
            d_currBlock = i;
            d_nextWritePos = pos;
            d_writer.setPos(d_nextWritePos);
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] { (byte)b });
        }

        /** This is where things can get complicated.  Because blocks have a fixed size, data may not fit in the
         * remainder of the current block.  If d_fitWritesInSingleBlock is set and the data fits within one block,
         * it is moved to the next block as a whole rather than split between two blocks.
         * @param b Contents to write
         * @param off Offset
         * @param len Number of bytes to write
         * @throws IOException
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            boolean fitInSingleBlock = d_fitWritesInSingleBlock && len < d_blockSize - Long.BYTES;
            long currBlockPos = d_blockPositions.get(d_currBlock);
            for(int remaining = len; remaining > 0;) {
                long blockRemaining = currBlockPos + d_blockSize - d_nextWritePos;
                int toWrite = (int)Math.min(blockRemaining, remaining);
                if(toWrite == 0 || fitInSingleBlock && blockRemaining < remaining) {
                    //this block isn't large enough
                    nextBlock();
                    currBlockPos = d_blockPositions.get(d_currBlock);
                }
                else {
                    d_writer.d_dataStream.write(b, off, toWrite);
                    off += toWrite;
                    remaining -= toWrite;
                    d_nextWritePos += toWrite;
                }
            }
        }
    }
}
