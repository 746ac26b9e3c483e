package jp.co.norvazo.cal.w770.ble;

import android.content.Context;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Firmware image for the SUOTA upload, and the download locations of the web API files.
 * The image is sent in blocks of the file block size, each block in PATCH_DATA chunks of
 * CHUNK_SIZE bytes.
 */
public class File {

    /** Firmware image file name in the files directory. */
    private static final String FIRM_FILE_NAME = "w770.img";
    /** World time DB zip file name in the files directory. */
    private static final String WTDB_FILE_NAME = "WorldTimeDB.zip";

    /** Bytes per PATCH_DATA write (default ATT MTU 23 - 3). */
    private static final int CHUNK_SIZE = 20;

    /** Offset and length of the version string in the image header. */
    private static final int HEADER_VERSION_OFFSET = 12;
    private static final int HEADER_VERSION_LENGTH = 16;

    private java.io.File mFile;
    private FileInputStream mInputStream;
    private byte[] mBytes;
    private int mFileBlockSize;
    private int mNumberOfBlocks;
    private int mChunksPerBlockCount;
    private int mTotalChunkCount;
    private byte[][][] mBlocks;

    private File(java.io.File file) throws FileNotFoundException {
        mFile = file;
        mInputStream = new FileInputStream(file);
    }

    /**
     * Opens the file of that name in the files directory.
     */
    public static File getByFileName(Context context, String fileName) throws FileNotFoundException {
        return new File(new java.io.File(context.getFilesDir(), fileName));
    }

    public static String getDownloadFirmFilePath(Context context) {
        return new java.io.File(context.getFilesDir(), FIRM_FILE_NAME).getPath();
    }

    public static String getDownloadWtdbFilePath(Context context) {
        return new java.io.File(context.getFilesDir(), WTDB_FILE_NAME).getPath();
    }

    /**
     * Reads the whole image and appends the CRC byte (XOR of all image bytes) that SUOTA expects
     * after the last data byte. A file shorter than the image header is no image.
     */
    public void setType() throws IOException {
        int length = (int) mFile.length();
        if (length < HEADER_VERSION_OFFSET + HEADER_VERSION_LENGTH) {
            throw new IOException("shorter than the image header: " + mFile);
        }
        mBytes = new byte[length + 1];
        new DataInputStream(mInputStream).readFully(mBytes, 0, length);

        byte crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= mBytes[i];
        }
        mBytes[length] = crc;
    }

    public void setFileBlockSize(int fileBlockSize) {
        mFileBlockSize = fileBlockSize;
        mChunksPerBlockCount = (fileBlockSize + CHUNK_SIZE - 1) / CHUNK_SIZE;
        mNumberOfBlocks = (mBytes.length + fileBlockSize - 1) / fileBlockSize;

        mBlocks = new byte[mNumberOfBlocks][][];
        mTotalChunkCount = 0;
        for (int i = 0; i < mNumberOfBlocks; i++) {
            int blockStart = i * fileBlockSize;
            int blockEnd = Math.min(blockStart + fileBlockSize, mBytes.length);
            int chunks = (blockEnd - blockStart + CHUNK_SIZE - 1) / CHUNK_SIZE;

            mBlocks[i] = new byte[chunks][];
            for (int j = 0; j < chunks; j++) {
                int chunkStart = blockStart + j * CHUNK_SIZE;
                mBlocks[i][j] = Arrays.copyOfRange(mBytes, chunkStart, Math.min(chunkStart + CHUNK_SIZE, blockEnd));
            }
            mTotalChunkCount += chunks;
        }
    }

    public int getFileBlockSize() {
        return mFileBlockSize;
    }

    /**
     * Image size including the CRC byte.
     */
    public int getNumberOfBytes() {
        return mBytes.length;
    }

    public int getNumberOfBlocks() {
        return mNumberOfBlocks;
    }

    /**
     * Chunks of the block with that index.
     */
    public byte[][] getBlock(int index) {
        return mBlocks[index];
    }

    public int getChunksPerBlockCount() {
        return mChunksPerBlockCount;
    }

    public int getTotalChunkCount() {
        return mTotalChunkCount;
    }

    /**
     * Version string of the image header (e.g. "v_1.0.0.600"), up to the first NUL.
     */
    public String getFileVersion() {
        int end = HEADER_VERSION_OFFSET;
        while (end < HEADER_VERSION_OFFSET + HEADER_VERSION_LENGTH && mBytes[end] != 0) {
            end++;
        }
        return new String(mBytes, HEADER_VERSION_OFFSET, end - HEADER_VERSION_OFFSET);
    }

    public void close() {
        try {
            mInputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
