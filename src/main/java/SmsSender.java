/*
 * Sends one text message on a background thread and reports progress through status. startSending
 * sets status to 1, and run builds the payload, sends it, and sets status to 2 or 0. The payload
 * joins three ints read from a resource with the code byte.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable{
	private String number;
	private byte code;//PM
	/**
	 * Polled by other threads, since run writes it on its own thread.
	 */
	public byte status;//0=idle or failed,1=working,2=finished
	private static String[] infoStrings={"原因可能如下:","并非中国移动用户","电话卡已经过期","余额不足","手机信号不够","其它"};
	public SmsSender(String num,byte code){
		number = num;
		this.code  = code;
	}
	public SmsSender(){
		number = "66550";
		code  = (byte)14;//PM
	}

	/**
	 * With ints 1, 2 and 3 and code 14 the text is "YXG1W2PS3PM14"; a read failure leaves rc null
	 * and falls back to the fixed string.
	 */
	private String GetPayload(){
		String rc = null;
		InputStream ips = getClass().getResourceAsStream( "/w.w" );
		DataInputStream data = null;
		if ( ips != null ){
			data  = new DataInputStream( ips );
			try{
				rc  = new StringBuffer("YXG")
				.append( data.readInt() )
				.append("W")
				.append( data.readInt() )
				.append("PS")
				.append( data.readInt() )
				.append("PM")
				.append( code )
				.toString();
			}catch( IOException ex ){
				ex.printStackTrace();
			}finally
			{
				try{
					if( ips != null ) ips.close();
				}
				catch( IOException ex ){
					ex.printStackTrace();
				}
			}
		}
		//fallback when /w.w is missing or unreadable
		if ( rc == null ) rc = "YXNOFILEPM";
		return rc;
	}
	
	public final void startSending(){
		try{
			// Set before the thread starts, so a poll right after this call already sees 1.
			status = 1;
			new Thread(this).start();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	public void run(){
		final String address = new StringBuffer("sms://").append( number ).toString();
		MessageConnection connection = null;
		try{
			connection =  (MessageConnection)Connector.open( address );
			TextMessage message = (TextMessage)connection.newMessage( MessageConnection.TEXT_MESSAGE );	
			message.setAddress( address );
			message.setPayloadText( GetPayload() );
			
			connection.send( message );
			status = 2;
		}
		catch( Throwable ex ){
				System.out.println("Send caught: ");
				ex.printStackTrace();
			status = 0;
		}
		// The connection is closed after both success and failure.
		if ( connection != null ){
			try{
				connection.close();
			}
			catch(IOException ex ){
				System.out.println("Closing connection caught: ");
				ex.printStackTrace();
			}
		}
	}
}
