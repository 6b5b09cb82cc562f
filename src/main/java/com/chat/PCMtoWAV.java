/*
 * Converts a raw 16-bit PCM file into a 16 kHz mono WAV file, keeping only every third sample.
 * main writes a 44-byte header whose sizes are computed from the input length, then copies the
 * kept samples from blocks of p samples; the helpers encode header fields lowest byte first.
 */
package com.chat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PCMtoWAV {

    public static void main(int p, String rp, String wp) {



        int f_size = (int) new File(rp).length();


        //转pcm为wav格式
        try {
            FileInputStream fis = new FileInputStream(rp);
            BufferedInputStream bis = new BufferedInputStream(fis);
            FileOutputStream fos = new FileOutputStream(wp);
            BufferedOutputStream bos = new BufferedOutputStream(fos);

            //计算PCM数据长度：每次读 p 个样本，写其中每第三个
            long totalAudioLen = (long) (f_size + 2 * p - 1) / (2 * p) * 2 * ((p + 2) / 3);

            //RIFF是资源交换文件标志
            byte[] bb = new byte[] {'R', 'I', 'F', 'F'};
            bos.write(bb);

            //文件长度 包含文件头
            bos.write(intToByteArray((int) (totalAudioLen + 44 - 8)));

            //WAVE_TYPE
            bb = new byte[] {'W', 'A', 'V', 'E'};
            bos.write(bb);

            //FMT_CHUNK
            bb = new byte[] {'f', 'm', 't', ' '};
            bos.write(bb);


            //ChunkSize    格式块中附加字段的长度
            bos.write(intToByteArray(16));


            //AudioFormat
            bos.write(shortToByteArray((short) 1));


            //NumChannels
            bos.write(shortToByteArray((short) 1));


            //SampleRate
            bos.write(intToByteArray(16000));

            //ByteRate
            bos.write(intToByteArray(32000));

            //BlockAlign
            bos.write(shortToByteArray((short) 2));//单声道=sampleNumCh*bpp/8

            //BitsPerSample_0
            bos.write(shortToByteArray((short) 16));

            //DATA_CHUNK
            bb = new byte[] {'d', 'a', 't', 'a'};
            bos.write(bb);

            //data_len
            bos.write(intToByteArray((int) totalAudioLen));

            //添加pcm数据
            byte[] buffer = new byte[2 * p];
            while (bis.read(buffer)!= -1) {
                for (int i = 0; i < p; i += 3) {
                    // Buffer bytes 2*i and 2*i+1 are the two bytes of sample i, copied unchanged.
                    bos.write(buffer[2 * i]);
                    bos.write(buffer[2 * i + 1]);
                }

            }

            bis.close();
            bos.flush();
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static byte[] intToByteArray(int paramInt) {
        byte[] arrayOfByte = new byte[4];
        // Shifts by 0, 8, 16 and 24 bits to emit the lowest byte first, as WAV expects; 16000
        // becomes 0x80, 0x3E, 0, 0.
        for (int i = 0; i < 4; i++)
            arrayOfByte[i] = ((byte) (paramInt >>> i * 8));
        return arrayOfByte;
    }

    private static byte[] shortToByteArray(short paramShort) {
        byte[] arrayOfByte = new byte[2];
        for (int i = 0; i < 2; i++)
            arrayOfByte[i] = ((byte) (paramShort >>> i * 8));
        return arrayOfByte;
    }


}
