/*
 * Rewrites a 16-bit PCM WAV file in place at a new sample rate. resampleWavFile copies the 44-byte
 * header with the rate fields patched, then resamples the samples chunk by chunk into path+".16".
 * modifyDuration then writes a freshly built 44-byte header, followed by every byte of that file,
 * into path+".temp". It reads the channel count and rate back from the ".16" header through
 * getNumChannels and getSampleRate. Finally the original and ".16" files are deleted and ".temp"
 * is renamed to the original path, so the calls must run in this order.
 */
package com.chat;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import tools.MyLog;

public class WavResampler {

    public static void resampleWavFile(String path, int targetSampleRate) throws IOException {
        // 打开原始WAV文件
        FileInputStream inputStream = new FileInputStream(path);
        String path0=path+".16";
        String path1=path+".temp";

        FileOutputStream outputStream = new FileOutputStream(path0);

        // 读取WAV文件头
        byte[] header = new byte[44];
        // Assumes the canonical 44-byte header layout: sample rate at offset 24, byte rate at
        // offset 28, audio data from offset 44.
        inputStream.read(header, 0, 44);

        // 获取原始采样率
        int sampleRate = ByteBuffer.wrap(header, 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

        // 修改采样率为目标值
        byte[] targetSampleRateBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(targetSampleRate).array();
        System.arraycopy(targetSampleRateBytes, 0, header, 24, 4);

        // 写入字节率字段（文件头随后由 modifyDuration 重新生成）
        byte[] byteRateBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(targetSampleRate*1).array();

        System.arraycopy(byteRateBytes, 0, header, 28, 4);

        // 写入新的WAV文件头
        outputStream.write(header, 0, 44);

        // 读取音频数据并重采样
        byte[] audioData = new byte[AudioRecord.getMinBufferSize(targetSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)];
        int bytesRead;
        while ((bytesRead = inputStream.read(audioData)) != -1) {
            // 将音频数据转换为 short 类型数组，每个采样占 2 个字节
            int numSamples = bytesRead / 2;
            short[] shortSamples = new short[numSamples];
            ByteBuffer.wrap(audioData, 0, bytesRead).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortSamples);

            // 对音频数据进行重采样
            int targetNumSamples = numSamples * targetSampleRate / sampleRate;
            short[] resampledSamples = new short[targetNumSamples];
            for (int i = 0; i < targetNumSamples; i++) {
                // Nearest-lower sample picking, with no filtering: at 48000 to 16000, output i
                // takes input i*3 (0, 3, …, 636); when upsampling, the same input index repeats.
                resampledSamples[i] = shortSamples[i * sampleRate / targetSampleRate];
            }

            // 将重采样后的音频数据写入目标文件
            ByteBuffer resampledData = ByteBuffer.allocate(targetNumSamples * 2).order(ByteOrder.LITTLE_ENDIAN);
            resampledData.asShortBuffer().put(resampledSamples);
            outputStream.write(resampledData.array());
        }

        // 关闭数据流
        inputStream.close();
        outputStream.close();

        File file_wav=new File(path);
        File file_tmp=new File(path0);
        // Reads the original file, so it must run before that file is deleted; it gives
        // milliseconds, and dividing by 1000 truncates to whole seconds, e.g. 2500 becomes 2.
        int duration=getWavDuration(path);
        duration=duration/1000;

        MyLog.show("file_wav: length=" +file_wav.length()+" duration="+duration);
        // The rebuilt header's sizes come from the number of bytes written, not from these whole
        // seconds.
        modifyDuration(path0,path1,duration);

        // The original is removed only after modifyDuration has written ".temp", so the rename
        // below can take over its path.
        if(file_wav.exists())
            file_wav.delete();

        if(file_tmp.exists())
            file_tmp.delete();


        File file_temp=new File(path1);
        file_temp.renameTo(new File(path));
    }

    public static int getWavDuration(String path){
        // METADATA_KEY_DURATION is a millisecond count as text; if the retriever has no value it
        // returns null, and Integer.parseInt(null) throws NumberFormatException.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
        return Integer.parseInt(duration);
    }

    /**
     * IOExceptions while copying are printed and not rethrown, so resampleWavFile continues to its
     * delete-and-rename steps either way.
     */
    public static void modifyDuration(String originalWavFilePath, String modifiedWavFilePath, int durationSeconds) {
        File originalWavFile = new File(originalWavFilePath);
        if (!originalWavFile.exists() || !originalWavFile.isFile()) {
            System.out.println("Invalid file path!");
            return;
        }


        // 计算文件数据部分的长度（单位：字节）
        int byteRate = getSampleRate(originalWavFilePath) * getNumChannels(originalWavFilePath) * 2;
        // The size counts every byte that is copied behind the new header.
        int dataSize = (int) originalWavFile.length();

        // 构建 WAV 文件头
        ByteBuffer headerBuffer = ByteBuffer.allocate(44);
        headerBuffer.order(ByteOrder.LITTLE_ENDIAN);
        headerBuffer.putInt(0x46464952); // RIFF chunk descriptor
        // RIFF size is the total file length minus the 8-byte RIFF tag and size field: a
        // 32044-byte source gives 32044 + 36 = 32080.
        headerBuffer.putInt(dataSize + 44 - 8); // Chunk size
        headerBuffer.putInt(0x45564157); // WAVE identifier
        headerBuffer.putInt(0x20746d66); // fmt subchunk
        headerBuffer.putInt(16); // Subchunk 1 size
        headerBuffer.putShort((short) 1); // Audio format (1 = PCM)
        headerBuffer.putShort((short) getNumChannels(originalWavFilePath)); // Number of channels
        headerBuffer.putInt(getSampleRate(originalWavFilePath)); // Sample rate
        headerBuffer.putInt(byteRate); // Byte rate
        headerBuffer.putShort((short) (getNumChannels(originalWavFilePath) * 2)); // Block align
        headerBuffer.putShort((short) 16); // Bits per sample
        headerBuffer.putInt(0x61746164); // data subchunk
        headerBuffer.putInt(dataSize); // Subchunk 2 size (data size)


        // 将文件头和原文件内容写入到新文件中
        try (FileInputStream fis = new FileInputStream(originalWavFile);
             FileOutputStream fos = new FileOutputStream(new File(modifiedWavFilePath))) {
            byte[] buffer = new byte[1024];
            // The first chunk is read before the header is written, but it is written only after
            // the header, so byte order in the output is kept; an empty source yields a header
            // alone.
            int bytesRead = fis.read(buffer);
            fos.write(headerBuffer.array());
            while (bytesRead != -1) {
                fos.write(buffer, 0, bytesRead);
                bytesRead = fis.read(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 获取 WAV 文件的声道数
    private static int getNumChannels(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[2];
            fis.skip(22); // 跳过前 22 个字节
            fis.read(buffer); // 读取第 23 和 24 个字节
            // Only the low byte of the 16-bit little-endian field at offset 22 is returned, which
            // holds the count when it is below 128; an I/O failure yields 0.
            return buffer[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    // 获取 WAV 文件的采样率
    private static int getSampleRate(String filePath) {
        try (FileInputStream fis = new FileInputStream(filePath)) {
            byte[] buffer = new byte[4];
            fis.skip(24); // 跳过前 24 个字节
            fis.read(buffer); // 读取第 25 到 28 个字节
            // The 32-bit little-endian field at offset 24; each call reopens the file, and an I/O
            // failure yields 0.
            return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

}
