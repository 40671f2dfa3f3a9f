/*
 * Use is open, any number of writes, then close; open first finishes any file still in progress,
 * and write does nothing while no file is open.
 */
package com.quavador.common;

import com.quavador.recorder.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes recorded 16-bit mono PCM to a WAV file: open writes the header in the recorder's
 * format, write appends audio, close fills in the sizes.
 */
public class AudioFileWriter {
    private static final String TAG = "AudioFileWriter";
    /**
     * The 44 bytes are a 12-byte RIFF header, a 24-byte fmt chunk and the 8-byte head of the data
     * chunk.
     */
    private static final int HEADER_SIZE = 44;
    private RandomAccessFile file;
    private int dataSize;

    public void open(File audioFile, AudioRecorder recorder) throws IOException {
        close();
        int sampleRate = recorder.getSampleRate();
        RandomAccessFile out = new RandomAccessFile(audioFile, "rw");
        // Truncates an existing file so that no old bytes remain past the new audio.
        out.setLength(0);
        byte[] header = new byte[HEADER_SIZE];
        putString(header, 0, "RIFF");
        putString(header, 8, "WAVE");
        putString(header, 12, "fmt ");
        // fmt chunk size 16, format 1 (PCM), one channel.
        putInt(header, 16, 16);
        putShort(header, 20, 1);
        putShort(header, 22, 1);
        putInt(header, 24, sampleRate);
        // Byte rate is the rate times 2 bytes per sample, e.g. 16000 Hz gives 32000.
        putInt(header, 28, sampleRate * 2);
        putShort(header, 32, 2);
        putShort(header, 34, 16);
        putString(header, 36, "data");
        out.write(header);
        file = out;
        dataSize = 0;
    }

    public void write(byte[] data) {
        if (file == null) {
            return;
        }
        try {
            file.write(data);
            dataSize += data.length;
        } catch (IOException e) {
            // A failed write is logged and not counted in dataSize.
            AILog.error(TAG, "write failed: " + e.getMessage());
        }
    }

    public void close() {
        if (file == null) {
            return;
        }
        try {
            byte[] size = new byte[4];
            // The RIFF size at offset 4 counts everything after its own 8 bytes, 36 plus the
            // audio, e.g. 32000 bytes of audio gives 32036.
            putInt(size, 0, HEADER_SIZE - 8 + dataSize);
            file.seek(4);
            file.write(size);
            putInt(size, 0, dataSize);
            // Offset 40 is the data chunk's size field.
            file.seek(HEADER_SIZE - 4);
            file.write(size);
            file.close();
        } catch (IOException e) {
            AILog.error(TAG, "close failed: " + e.getMessage());
        }
        // Cleared even when finishing failed, so a later close or write does nothing.
        file = null;
    }

    private static void putString(byte[] buffer, int offset, String value) {
        for (int i = 0; i < value.length(); i++) {
            buffer[offset + i] = (byte) value.charAt(i);
        }
    }

    /**
     * Little-endian, as WAV requires: low half first, each half low byte first.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        putShort(buffer, offset, value);
        putShort(buffer, offset + 2, value >>> 16);
    }

    private static void putShort(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >>> 8);
    }
}
