/*
 * Plays an AAC audio stream from a URL through a native decoder and an AudioTrack. open creates
 * the native decoder handle and an Info object. play, or playAsync on a new thread, connects with
 * retries, checks the HTTP status and passes the stream to playImpl. playImpl runs a BufferReader
 * on another thread and feeds each buffer to nativeDecode, and decoded samples reach
 * playFrameListener, which builds the AudioTrack on the first frame. When playback ends the handle
 * is freed and the state returns to STOPPED, so open must be called again before the next play.
 * close either tears down at once or, while playing, sets a flag that ends the loop.
 */
package com.velrinix.egil.xhelib;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class xHEPlayer {
    public static final boolean DEBUG = false;

    private static final String TAG = "xHEPlayer";
    /**
     * Used as the chunk size given to BufferReader and as the length of each array made by
     * createDecodeBuffers.
     */
    private static final int BUFFER_READ_SIZE = 4096;
    /**
     * Wait between empty reads, and between reconnects, in milliseconds. With MAX_ATTEMPT_COUNT
     * at 10, playback stops after 9 sleeps, about 9 seconds of no data.
     */
    private static final int SLEEP_TIME = 1 * 1000;
    /**
     * Limits both the consecutive empty reads in playImpl and the connection attempts in
     * openConnection.
     */
    private static final int MAX_ATTEMPT_COUNT = 10;

    public static final int TRANSPORT_ADTS  =    2;  // AudioStreamTransport
    public static final int TRANSPORT_LOAS  =   10;  // LOAS_Type

    public static final int AAC_XHE         =   42;  // AudioObjectTypes
    public static final int AAC_HE_V2       =   29;
    public static final int AAC_HE_V1       =    5;
    public static final int AAC_LC          =    2;

    /**
     * No Java code here assigns these fields. The instance is passed to nativeOpen, nativeInfo and
     * nativeDecode, and the frame listener reads sampleRate and numChannels from it.
     */
    public static final class Info {
        private int sampleRate;
        private int frameSize; //the number of audio samples per channel per frame in the bitstream
        private int numChannels;
        private int bitRate;
        private int numTotalBytes; //AAC_DEC_STREAM_STATS, decoder.stats.numTotalBytes
        private int numBadBytes;   //AAC_DEC_STREAM_STATS, decoder.stats.numBadBytes
        private int aot;
        
        public int getSampleRate() {
            return sampleRate;
        }

        public int getFrameSize() {
            return frameSize;
        }

        public int getNumChannels() {
            return numChannels;
        }

        public int getBitRate() {
            return bitRate;
        }

        public int getNumTotalBytes() {
            return numTotalBytes;
        }

        public int getNumBadBytes() {
            return numBadBytes;
        }        
        public int getAot() {
			return aot;
		};
        
		public String toString() {
			return 	"sameplRate: "    + sampleRate    + ", " +
					"frameSize: "     + frameSize     + ", " +
					"numChannels: "   + numChannels   + ", " +
					"bitRate: "       + bitRate       + ", " +
					"numTotalBytes: " + numTotalBytes + ", " +
					"numBadBytes: "   + numBadBytes   + ", " +
					"AOT: "           + aot;
		};
    } 

	/**
	 * nativeDecode receives this listener. The player's own instance writes samplesCount shorts
	 * from sampleBuffer to the AudioTrack.
	 */
	public static interface PlayFrameListener {
		void onPlayFrame(short[] sampleBuffer, int samplesCount);
	};

	/**
	 * open moves the player from STOPPED to OPENED only when it gets a nonzero handle, and
	 * playImpl sets PLAYING. playImpl's finally block, close from OPENED and the playAsync error
	 * path each set it back to STOPPED.
	 */
	private enum States {
		STOPPED, OPENED, PLAYING
	}

	private PlayerCallback playerCallback;

    // references to the corresponding C++ objects
    private long cdata;
    /**
     * Built lazily on the first decoded frame, then stopped, released and reset to null in
     * playImpl's finally block.
     */
    private AudioTrack audio;
    private String url;
    
    private States state = States.STOPPED;
    /**
     * While this is true, a missing HTTP response code (-1) makes openConnection retry. When
     * false, the connection is accepted with only a warning.
     */
    private boolean responseCodeCheckEnabled = true;
    /**
     * The playImpl loop checks it on each pass and the frame listener checks it before writing.
     * close sets it while PLAYING, and playImpl sets it on reader stop or long silence.
     */
    private volatile boolean stopped = false;
    
    private Info info = null;
	
	static {
	    // Runs once when the class loads, because the native methods below can't be called until
	    // the library is loaded.
	    System.loadLibrary("xHELib");
	}
	
	public xHEPlayer(PlayerCallback callback) {
		cdata = 0;
		playerCallback = callback;
	}
	
	public boolean open(int transportType) throws IllegalStateException {
		if (state != States.STOPPED) {
			throw new IllegalStateException("You should call close before open");
		}
		// Rejects a leftover handle. If nativeOpen returned 0 earlier, cdata is 0 and open can be
		// tried again even though info is set.
		if (cdata != 0 && info != null) {
			throw new IllegalStateException("You should call close before open");
		}

		state = States.STOPPED;
			
		info = new Info();
		cdata = nativeOpen(transportType, info);
		
		if (cdata != 0) {
			state = States.OPENED;
		}
		
		return (cdata != 0); 
	}
	
	public Info getInfo() {
		return info;
	}

	/**
	 * nativeClose runs only for a nonzero handle, and the handle is then reset to 0, so calling
	 * this again is harmless.
	 */
	private void clearData() {
		if (cdata != 0) {
			nativeClose(cdata);
		}
  		info = null;			
  		cdata = 0;
	}
		
    /**
     * The function has two flow
     * when state = OPENED will be called immediately.
     * when state = PLAYING will be called after playing stops
     */
	public void close() throws IllegalStateException {
		// From OPENED, teardown and playerStopped happen at once on the caller's thread.
		if (state == States.OPENED) {
			state = States.STOPPED;
			clearData();
			if (playerCallback != null) {
				playerCallback.playerStopped();
			}
		} else if (state == States.PLAYING) {
			// While PLAYING, teardown and playerStopped come later, from playImpl's finally block
			// on the playback thread. A second close after playback has ended throws.
			stopped = true;
		} else {
			throw new IllegalStateException("You should call open before close");
		}
	}

	public void playAsync(final String url) {
		if (cdata == 0) {
			throw new IllegalStateException("You should call open before start");
		}
		if (url == null || url.length() == 0) {
			throw new RuntimeException("You should set URL before start");
		}
		if (state == States.PLAYING) {
			throw new IllegalStateException("Already playing");
		}
		if (state == States.STOPPED) {
			throw new IllegalStateException("You should call open before start");
		}

		// Catches what play lets through. For example, if close ran while OPENED before this
		// thread started, state is STOPPED and cdata is 0, so play's state check throws
		// IllegalStateException here.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    play(url);
                } catch (Exception e) {
					try {
                        // Sets the player back to STOPPED and frees the handle before reporting,
                        // so the callback sees a closed player.
                        state = States.STOPPED;
                        clearData();
                        stopped = true;
                        if (playerCallback != null) {
                            playerCallback.playerException(e);
                        }
					} catch (Exception e2) {
						Log.e(TAG, "playAsync():", e2);
						if (playerCallback != null) {
                            playerCallback.playerException(e2);
                        }
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Blocks until playback ends. Requires OPENED state. Returns false without connecting unless
	 * the URL has a ':' after its first character. IOException while connecting is reported through
	 * playerException, and then the method returns false.
	 */
	public boolean play(String myUrl) throws IllegalStateException {
		if (cdata == 0) {
			throw new IllegalStateException("You should call open before start");
		}
		if (myUrl == null || myUrl.length() == 0) {
			throw new RuntimeException("You should set URL before start");
		}
		if (state == States.PLAYING) {
			throw new IllegalStateException("Already playing");
		}
		if (state == States.STOPPED) {
			throw new IllegalStateException("You should call open before start");
		}
		
		boolean ret = false;
		
		if (myUrl.indexOf(':') > 0) {
			// Clears a flag left by an earlier close or an earlier playback, which would otherwise
			// end the new loop on its first pass.
			stopped = false;
			URLConnection cn = null;
			InputStream is = null;
			try {
				cn = openConnection(myUrl);
				// Failures after the connection is made are reported here, and the finally block
				// closes the stream and disconnects. ret becomes true only if playImpl returns
				// normally.
				try {
					checkResponseCode(cn);
	                is = getInputStream(cn);
	
	                playImpl(is);
	                ret = true;
	                
				} catch (Exception ex) {
					Log.e(TAG, "url: " + myUrl);
					ex.printStackTrace();
					if (playerCallback != null) {
						playerCallback.playerException(ex);
					}
				} finally {
					if (is != null) {
						try { is.close(); } catch (Throwable th) {}
					}
					if (cn != null) {
						if (cn instanceof HttpURLConnection) {
							try { ((HttpURLConnection) cn).disconnect(); } catch (Throwable th) {}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (playerCallback != null) {
					playerCallback.playerException(e);
				}
			}
		}
		
		return ret;		
    }

	protected void playImpl(InputStream is) throws Exception {
		
		BufferReader reader = new BufferReader(BUFFER_READ_SIZE, is);
		Thread t = new Thread(reader);
		t.start();

		try {
			state = States.PLAYING;
			if (playerCallback != null) {
				playerCallback.playerStarted();
			}

			// Counts consecutive empty reads and goes back to 0 after any buffer arrives.
			int attemptCount = 0;
			do {
				if (reader.isStopped()) {
					// readerStopped fires only if close hasn't already set stopped.
					if (!stopped) {
						if (playerCallback != null) {
							playerCallback.readerStopped();
						}
						stopped = true;
					}
					break;
				} else {
					BufferReader.Buffer streamBuff = reader.next();
					byte[] buffer = null;
					if (streamBuff == null) {
						++attemptCount;
						Log.d(TAG, "Attempt: " + attemptCount);
						if (attemptCount == MAX_ATTEMPT_COUNT) {
							stopped = true; // for stopping silence case
						} else {
							Thread.sleep(SLEEP_TIME);
						}
					} else {
						attemptCount = 0; // reset after a successful read
						buffer = streamBuff.getData(); 
						long err = nativeDecode(info, cdata, buffer, streamBuff.getSize(), playFrameListener);
						// The loop breaks on a decode error only when there is a callback to
						// restart. Without one, decoding goes on with the next buffer.
						if (err == -1) {
							// if error happened restart the player
							if (playerCallback != null) {
								playerCallback.restart();
								break;
							}
						}
					} 
				}
			} while (!stopped);
		} finally {
			// Runs on a normal end, on a restart break and on any exception. It stops the reader,
			// releases the track and frees the handle before playerStopped, so the callback sees a
			// fully closed player.
			stopped = true;
			state = States.STOPPED;
			reader.stop();
			if (audio != null) {
				audio.stop();
				audio.release();
				audio = null;
			}
	
			clearData();
			
			if (playerCallback != null) {
				playerCallback.playerStopped();
			}
		}
		
		
	}

	PlayFrameListener playFrameListener = new PlayFrameListener() {
		@Override
		public void onPlayFrame(short[] sampleBuffer, int samplesCount) {
			// Frames decoded after stopped is set are dropped rather than written.
			if (!stopped) {
				// Called before each frame, and sampleRate and numChannels are read from info only
				// after this call.
				nativeInfo(info, cdata);
				if (audio == null) {
					int minBufsize = AudioTrack.getMinBufferSize(info.sampleRate, 
							info.numChannels == 1 
								? AudioFormat.CHANNEL_CONFIGURATION_MONO 
								: AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
							AudioFormat.ENCODING_PCM_16BIT);
					// Four times the minimum, so a 4096-byte minimum gives a 16384-byte track
					// buffer.
					int bufsize = minBufsize * 4;
					audio = new AudioTrack(
								AudioManager.STREAM_MUSIC,
								info.sampleRate,
								info.numChannels == 1
									? AudioFormat.CHANNEL_CONFIGURATION_MONO
									: AudioFormat.CHANNEL_CONFIGURATION_STEREO,
								AudioFormat.ENCODING_PCM_16BIT,
								bufsize,
								AudioTrack.MODE_STREAM);
					if (playerCallback != null) {
						playerCallback.playerAudioTrackCreated(audio);
					}
					// The track starts playing before the first write, so written samples play as
					// they arrive.
					audio.play();
				} 
				
				if (audio != null) {
					// In MODE_STREAM this write blocks until the track has room, which holds
					// decoding to playback speed.
					audio.write(sampleBuffer, 0, samplesCount);
				}
			}
		}
	};
	
	/**
	 * Returns bufferCount arrays of BUFFER_READ_SIZE shorts each. A count of 0 gives an empty
	 * outer array.
	 */
	protected short[][] createDecodeBuffers(int bufferCount) {
		short ret[][] = new short[bufferCount][];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new short[BUFFER_READ_SIZE];
		}
		return ret;
	}

	// Reconnects until a connection with a usable response is obtained, SLEEP_TIME apart, and
	// fails with an IOException after MAX_ATTEMPT_COUNT attempts
	protected URLConnection openConnection(String myUrl) throws IOException {
		int attempts = 0;
		while (true) {
			// The first pass doesn't sleep. The 11th pass throws, so there are at most 10
			// connections with 9 sleeps between them.
			if (attempts++ > 0) {
				if (attempts > MAX_ATTEMPT_COUNT) {
					throw new IOException("No usable response after " + MAX_ATTEMPT_COUNT + " attempts for url " + myUrl);
				}
				try {
					Thread.sleep(SLEEP_TIME);
				} catch (InterruptedException e) {
					throw new InterruptedIOException("Reconnecting interrupted for url " + myUrl);
				}
			}
			URL u = new URL(myUrl);
			URLConnection cn = u.openConnection();
			cn.connect();
			// Each continue leaves this true, so the finally block drops the rejected connection.
			// Only the returned connection stays open.
			boolean disconnect = true;
			try {
				if (cn instanceof HttpURLConnection) {
					HttpURLConnection httpCn = (HttpURLConnection) cn;
					try {
						int responseCode = httpCn.getResponseCode();
						if (responseCode == -1) {
							if (responseCodeCheckEnabled) {
								Log.w(TAG, "No response code for url " + myUrl);
								continue;
							}
							Log.w(TAG, "No response code, but ignoring - for url " + myUrl);
						}
					} catch (Exception ex) {
						Log.w(TAG, "Invalid response code for url " + myUrl + " - " + ex);
						continue;
					}
				} else {
					// For connections that aren't HTTP, missing header fields are the only reason
					// to retry.
					Map<String, List<String>> headers = cn.getHeaderFields();
					if (headers == null) {
						Log.w(TAG, "No header fields in response for url " + myUrl);
						continue;
					}
				}
				disconnect = false;
				return cn;
			} finally {
				if (disconnect) {
					if (cn instanceof HttpURLConnection) {
						try { ((HttpURLConnection) cn).disconnect(); } catch (Throwable th) {}
					}
				}
			}
		}
	}

    /**
     * A connection that isn't HTTP returns -1 unchecked. For HTTP, -1 only logs, and any code
     * outside 200 to 299, such as 404, throws IOException.
     */
    protected int checkResponseCode(URLConnection cn) throws Exception {
        int responseCode = -1;
        if (cn instanceof HttpURLConnection) {
			HttpURLConnection httpCn = (HttpURLConnection) cn;
			responseCode = httpCn.getResponseCode();
			
			if (responseCode == -1) {
				Log.w(TAG, "Empty response code: " + responseCode + " " + httpCn.getResponseMessage());
			} else if (responseCode < 200 || responseCode > 299) {
                Log.e(TAG, "Error response code: " + responseCode + " " + httpCn.getResponseMessage());
                throw new IOException("Error response code: " + responseCode + " " + httpCn.getResponseMessage());
            }
		}
        return responseCode;
    }

    protected InputStream getInputStream(URLConnection cn) throws Exception {
        return cn.getInputStream();
    }

	/**
	 * open treats a return of 0 as failure and any other value as the handle passed to the other
	 * native calls.
	 */
	public native long nativeOpen(int transportType, Info info);

	public native void nativeInfo(Info info, long cdata);
	public native long nativeDecode(Info info, long cdata, byte[] inputBuffer, int inputSize, PlayFrameListener listener);
	public native void nativeClose(long cdata);
	
	/**
	 * Returns true while OPENED or PLAYING.
	 */
	public boolean isOpened() {
		return state != States.STOPPED;
	}
}
