package com.dorsazo.print.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class PrintUtils {

    public static final String PRINT_PREFIX = "cavprint";  	
    public static final String URI_PREFIX = "http";  

	/**
	 * Returns null when the data cannot be decoded as an image.
	 */
	public static Bitmap getBitmap(String url) throws IOException{
    	InputStream in = null;
    	try{
            in = new URL(url).openStream();
            return BitmapFactory.decodeStream(in);
		}finally {
			if (in != null) {
				in.close();
			}
		}
	}
	
    
    /**
     * Gets cavprint resources or uri resource as a byte array.
     * @param  url the file or url resource to get.
     * @return the resources as a byte array.
     * @throws IOException
     */
    public static byte[] getBytes(String url) throws IOException{
        // A leading "/" selects a local file; anything else goes through new URL, so a relative
        // path throws MalformedURLException.
        return url.startsWith("/") ? readFile(url) : readStream(url);
    }
    
    /**
     * Reads the bytes of an uri resource.
     * @param  url the uri resource to get.
     * @return the resources as a byte array.
     * @throws IOException
     */
    public static byte[] readStream(String url) throws IOException{
    	InputStream in = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
    	try {
	    	in = new URL(url).openStream();
	        
	        byte [] byteChunk = new byte[4096] ;
	        
	        int n;
	        // read returns -1 at end of stream; with a 4096-byte buffer it returns 0 only when
	        // nothing remains.
	        while ( (n = in.read(byteChunk)) > 0 ) {
	        	byteArrayOutputStream.write(byteChunk, 0, n);
	        }
	        
	        return byteArrayOutputStream.toByteArray();
        } finally {
        	// Runs even when reading throws, so the connection stream is always closed.
        	if (in != null) {
				in.close();
			}
        }
    }
	
    /**
     *  This method reads a text file and returns its content as a byte array
     */
	public static byte[] readFile(String path) throws IOException {

		FileInputStream fin = null;
		try {
		
			fin = new FileInputStream(path);
			
	        StringBuilder inputStringBuilder = new StringBuilder();
	        // Lines are rejoined with '\n', so CRLF becomes LF and a trailing newline is always
	        // added, e.g. "a\r\nb" gives "a\nb\n".
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fin, "utf-8"));
	        String line = bufferedReader.readLine();
	        while(line != null){
	            inputStringBuilder.append(line);
	            inputStringBuilder.append('\n');
	            line = bufferedReader.readLine();
	        }
	        
	        // Characters that ISO-8859-8 cannot represent are replaced by the charset's
	        // replacement byte.
	        return inputStringBuilder.toString().getBytes("iso-8859-8");
		} finally {
			if (fin != null) { 
				fin.close();
			}
		}
	}
}
