/*
 * Holds one image sheet and draws a chosen frame of it clipped to the screen. setFrame selects the
 * frame rectangle and clears the flip, and setFlipped mirrors the next draw. The sheet loads from
 * a PNG, or from a file whose first ten bytes are stored shifted by one.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage{
	public int width;
	public int height;
	public Image image;
	private int offsetX;
	private int offsetY;
	private boolean flipped;
	
	public static boolean drawEnabled = true;
	public static boolean noFullScreen;
	
	/**
	 * Clears the flip, so setFlipped has to follow each call.
	 */
	public final void setFrame(int x, int y, int w, int h) {
		offsetX = x;
		offsetY = y;
		width = w;
		height = h;
		flipped=false;
	}
	
	/**
	 * For a path with neither suffix, image stays null, and the size lookup throws and is caught
	 * here.
	 */
	public SpriteImage(String imgPath){		
		try{
			if( imgPath.endsWith(".png") )
				image=Image.createImage(imgPath);
			
			else if( imgPath.endsWith(".zd") ){
				loadEncodedImage(imgPath);
			}
			width=image.getWidth();
			height=image.getHeight();
			offsetX = 0;
			offsetY = 0;
						
		}catch( Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void draw(Graphics g, int x, int y) 
	{
		if(image==null)
		{
			System.out.println("there is a img is null");
			return;
		}
		
		// The left and top test only skips when the frame is off both sides at once.
		if(x>AdventureCanvas.screenWidth || y>AdventureCanvas.screenHeight ||( x + width < 0  && y + height < 0))
			return;
		int drawX,drawY,drawW,drawH;		
		if(x<0)
		{
			drawX=0;
			drawW=x+width;
		}
		else
		{
			drawX=x;
			drawW=width;
		}		
		if(drawX+drawW>AdventureCanvas.screenWidth)
		{
			drawW=AdventureCanvas.screenWidth-drawX;
		}		
		if(y<0)
		{
			drawY=0;
			drawH=height+y;
		}
		else
		{
			drawY=y;
			drawH=height;
		}		
		if(drawY+drawH>AdventureCanvas.screenHeight)
		{
			drawH=AdventureCanvas.screenHeight-drawY;
		}		
		
		// The clip limits drawing to the on-screen part of the frame, since the whole sheet is
		// drawn shifted.
		g.setClip(drawX,drawY, drawW, drawH);
		if(flipped)
		{
			drawRotated(g,x,y,width,height,offsetX,offsetY,image,2);
		}
		else
		{
			// Shift the sheet so the frame's top-left at (offsetX, offsetY) lands on (x, y).
			g.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final int getWidth(){
		return image.getWidth();
	}
	public final int getHeight(){
		return image.getHeight();
	}
	
	public final void setFlipped()
	{
		flipped=true;
	}
	
	/**
	 * The first int gives the byte count, and only the first ten bytes are restored before
	 * decoding.
	 */
	private void loadEncodedImage(String fileName){
		InputStream in=null;
		DataInputStream data=null;
		try{
			in=this.getClass().getResourceAsStream(fileName);
			data=new DataInputStream(in);
			{
				int count=data.readInt();
				byte[] buffer=new byte[count];
				data.readFully(buffer,0,count);
				for(int i=0;i<buffer.length;i++){
					if(i>=10) break;//only the first ten bytes are shifted by one
					buffer[i]=(byte)(buffer[i]-1);
				}
				image=Image.createImage(buffer,0,buffer.length);
				data.close();
			}
		}catch(Exception ex){
			System.out.println("read zd erro!");
		}finally{
			try{
				if(in!=null) in.close();
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Offsets keep the frame at (x, y) after the transform; in a 100-wide sheet, a 20-wide frame
	 * at 10 mirrors to 100-10-20 = 70, so the sheet is drawn at x-70.
	 */
	private static void drawRotated(Graphics g, int x, int y, int width, int height,
			 int leftUpX, int leftUpY,
			 Image src,
			 int transform){
		if(drawEnabled==false) return;
		//0 none, 1 flip vertical, 2 flip horizontal, 3 rotate 180,
		//4 flip horizontal + rotate 270, 5 rotate 270, 6 rotate 90, 7 flip horizontal + rotate 90
				
		DirectGraphics directGraphics=DirectUtils.getDirectGraphics(g);
		switch (transform) {
		case 0:
			transform =0;
			x-=leftUpX;
			y-=leftUpY;
			break;
		case 1:
			transform=DirectGraphics.FLIP_VERTICAL;
			x-=leftUpX;
			y-=src.getHeight()-leftUpY-height;
			break;
		case 2:
			transform=DirectGraphics.FLIP_HORIZONTAL;
			x-=src.getWidth()-leftUpX-width;
			y-=leftUpY;
			break;
		case 3:
			transform=DirectGraphics.ROTATE_180;
			x-=src.getWidth()-leftUpX-width;
			y-=src.getHeight()-leftUpY-height;
			break;
		case 4:
			transform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_270;
			x-=leftUpY;
			y-=leftUpX;
			break;
		case 5:
			transform=DirectGraphics.ROTATE_270;
			x-=src.getHeight()-leftUpY-height;
			y-=leftUpX;
			break;
		case 6:
			transform=DirectGraphics.ROTATE_90;
			x-=leftUpY;
			y-=src.getWidth()-leftUpX-width;
			break;		
		case 7:
			transform=DirectGraphics.FLIP_HORIZONTAL|DirectGraphics.ROTATE_90;
			x-=src.getHeight()-leftUpY-height;
			y-=leftUpX;
			break;		
		default:
			break;			
		}
		directGraphics.drawImage(src, x,y, Graphics.TOP|Graphics.LEFT, 
				transform);		
			
	}
}
