/*
 * Downloads one URL into memory on whatever thread runs it, retrying with HTTP Range requests so a
 * later attempt can continue from the bytes already kept. run() calls send() up to four times, 3.5
 * seconds apart, stopping early on success or cancel; finish() then closes the streams, hands the
 * buffer or a failure to the native nativeDownloadFinishedWithBuffer and notifies the callback.
 * Progress reaches the callback as byte deltas, and discarded bytes are reported back as one
 * negative delta, so a running sum in the callback matches the bytes actually held. status,
 * downloaded and isCancelled are atomics so other threads can poll and cancel while run() works.
 */
package com.seldarel.backgrounddownload;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class BackgroundDownloadRequest implements Runnable {
    private String downloadUrl;
    private Uri downloadUri;
    private Uri destinationUri;
    private AtomicInteger status = new AtomicInteger(0); // 0:downloading, 1:finished, -1:failed
    private String error = null;
    /**
     * Bytes currently held in output; also the start offset of the next Range request.
     */
    private AtomicLong downloaded = new AtomicLong(0);
    private AtomicBoolean isCancelled = new AtomicBoolean(false);
    /**
     * These three survive between attempts so a 206 reply can append to the existing buffer.
     */
    private HttpURLConnection connection = null;
    private InputStream input = null;
    private OutputStream output = null;

    /**
     * Reset to 0 at each attempt, so it stays 0 when the connection failed before any reply.
     */
    private int ResponseCode = 0;

    /**
     * Must be set with setCallback before run(); otherwise every attempt returns an error at once
     * and the request fails after all retries.
     */
    private IBackgroundDownloadCallback callback = null;
    public BackgroundDownloadRequest( String src, String dst ) {
    	downloadUrl = src;
        downloadUri = Uri.parse( src );
        destinationUri = Uri.parse( dst );
    }
    /**
     * Reports the kept bytes as one negative delta, for example 300 kept gives
     * OnDownloadProgress(-300), and zeroes the counter so the next Range starts at byte 0.
     */
    private void PostFailProcess(){
        // 1. callback Progress(-get)
        if( callback != null ){
            if( downloaded.get() > 0 ) {
                callback.OnDownloadProgress(-downloaded.get());
            }
        }
        downloaded.set(0);
    }
    boolean isEmpty(String e) {
    	return  (e == null ) || (e.length()==0 ) ;
    }

    /**
     * Turns the final send() result into status 1 for an empty string and -1 for anything else,
     * including "cancelled".
     */
    private void finish(String e) {
        error = e;
        status.set(isEmpty(error) ? 1 : -1);

        String url = downloadUrl;
        // 완료후, 정리
        try {
            if (output != null)
                output.close();
            if (input != null)
                input.close();
        } catch (Exception ex) {
        	Log.d("LogNMPatch_Java","request finish: exception ignored : " + ex);
        } finally {
            if (connection != null)
                connection.disconnect();
            // finish callback
            if( status.get() != 1 ){// fail
				PostFailProcess();
				Log.d("LogNMPatch_Java","request finish: responseCode(" + ResponseCode + ") error: " + error + "cancel: " + isCancelled.get() );
				// A cancelled download skips the native call; only the Java callback below hears
				// of it.
				if( isCancelled.get() == false ) {
					nativeDownloadFinishedWithBuffer(null, url, -1, ResponseCode );
				}
			}else{

                // output is only ever assigned a ByteArrayOutputStream, and closing that class has
                // no effect, so its bytes are still readable here.
                byte[] outData = ((ByteArrayOutputStream)output).toByteArray();
				Log.d("LogNMPatch_Java","request finish resCode("+ ResponseCode +") len="+outData.length +" Downloaded="+ getDownloaded() + ", "+ url);

				nativeDownloadFinishedWithBuffer(outData, url, 0, ResponseCode );
            }
        }
        Log.d("LogNMPatch_Java","request finish : "+ destinationUri.toString()  + " status : "+status);
        if (callback != null) {
            callback.onDownloadComplete(isCancelled.get());
        }
    }

    /**
     * Returns "" when the stream ends, "cancelled" when the flag is set between reads, or the text
     * of any exception.
     */
    private String send() {
        // 보냄
        try {
            ResponseCode = 0;
            if (this.callback == null) return "nmpatchservice callback is null";
            // Closes the stream left by the previous attempt before opening a new connection.
            if (input != null ) input.close();
            connection = (HttpURLConnection) new URL(downloadUri.toString()).openConnection();
            connection.setRequestProperty( "Accept-Ranges","bytes");
            // Asks for the remainder: 300 bytes kept gives "bytes=300-", and a first attempt asks
            // for "bytes=0-".
            connection.setRequestProperty("Range", "bytes="+downloaded.get()+"-" );
            connection.setUseCaches(false);
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);

            connection.connect();

            // 보낸후. 처리
            ResponseCode = connection.getResponseCode();

            // HttpURLConnection throws here for replies of 400 and above, so server errors reach
            // the catch and count as a failed attempt.
            input = new BufferedInputStream(connection.getInputStream());

            // Appends to the existing buffer only when earlier bytes were received and the server
            // sent the requested range; otherwise a new buffer is started from the file's start.
            if( output != null && downloaded.get() > 0 && ResponseCode == HttpURLConnection.HTTP_PARTIAL ) {
                Log.d("LogNMPatch_Java","request send : url : "+downloadUri.toString() + "("+ResponseCode+")acceptRange="+downloaded.get());
            } else {
                // 최초 새로만들어짐
                PostFailProcess();
                if( output != null) output.close();
                output = new ByteArrayOutputStream();
                Log.d("LogNMPatch_Java","request send : url : "+downloadUri.toString() + "("+ResponseCode+")Range="+downloaded.get());
            }

            byte data[] = new byte[1024 * 80];// 80k
            int count;// data[0 ~ count] 를 사용
            // Cancel is checked once per read, so it takes effect after the current read returns,
            // which can take up to the 15 second read timeout.
            while (isCancelled.get() == false) {
                if ((count = input.read(data)) == -1) {
                    Log.d("LogNMPatch_Java", "request recv : break : ");
                    return "";// 성공
                }
                output.write(data, 0, count);
                downloaded.addAndGet(count);
                if (this.callback != null) {
					this.callback.OnDownloadProgress(count);
                }
            }
            Log.d("LogNMPatch_Java", "request recv : cancelled : ");
            return "cancelled";
        } catch (Exception e) {
        	String errormsg = e.toString();
			Log.d("LogNMPatch_Java", "request recv : errormsg : "+errormsg);
            return errormsg;
        }
    }
    public void cancel() {
        isCancelled.set(true);
    }

    /**
     * 0 while running, 1 on success, -1 on failure or cancel.
     */
    public int checkFinished(){
        return status.get();
    }
    public long getDownloaded() {
        return downloaded.get();
    }
    public String getError() { return error; }
    @Override
    public void run() {
        // 0. send -> failed retries
        int retryCnt = 0;
        // Shadows the error field; finish() stores this value into it.
        String error = null;
        while(true) {
        	error = this.send();
			// 성공, 취소 또는 3번 재시도 초과 -> finish
			if( isCancelled.get() ) break;
        	// After the fourth failed send retryCnt becomes 4 and the loop stops.
        	if( isEmpty(error) ||  ++retryCnt > 3) {
				break;
			}else {
				try {
					// Drops the failed connection before waiting; the next send() opens a new one.
					if (connection != null) connection.disconnect();
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
        	}
        }
        finish(error);
    }
     /**
      * Implemented in a native library that must be loaded before finish() runs; failure passes a
      * null buffer with errorCode -1, success the full buffer with 0.
      */
     public native int nativeDownloadFinishedWithBuffer( byte[] inDataBuffer,  String inURL, int errorCode, int httpResponseCode );
     public void setCallback(IBackgroundDownloadCallback callback){
     	this.callback = callback;
     }
}
