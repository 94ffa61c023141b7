package net.zaldetix.snwLibs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class snwSound
{
	private AudioTrack audioTrack = null;
	private int bufferSize = 0;

	// コンストラクタ
	public snwSound(int sampleRateInHz, int channelConfig, int sampleResolution)
	{
		// If either value is 0, no track is created and every method returns early. getBufSize
		// then returns 0.
		if (sampleRateInHz == 0 || sampleResolution == 0) return;
		// Any value other than 2 is treated as mono. sampleResolution is not used beyond the zero
		// check, and the format is always 16-bit PCM.
		int channelMask = channelConfig == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelMask, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		audioTrack.play(); // 再生開始
	}

	// バッファサイズのゲッター
	public int getBufSize()
	{
		return bufferSize;
	}

	// 左右の音量を設定する
	public void setVolume(float left, float right)
	{
		if (audioTrack == null) return;
		// On API 8 and below, the two channel arguments are passed in the opposite order.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
		{
			// 古いOSでは左右を入れ替えて設定する
			audioTrack.setStereoVolume(right, left);
		}
		else
		{
			audioTrack.setStereoVolume(left, right);
		}
	}

	// 再生終了、メモリ解放
	public void stop()
	{
		if (audioTrack == null) return;
		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
		{
			audioTrack.stop();
		}
		// After release, audioTrack keeps its reference, so calling any method again uses a
		// released track.
		audioTrack.release(); // 解放
	}

	// PCMデータを書き込む
	public void writeData(byte[] data, int readSize)
	{
		if (audioTrack != null) {
			// readSize is in bytes and must not exceed data.length.
			audioTrack.write(data, 0, readSize);
		}
	}

}
