/*
 * Loads animation sets from a binary resource, draws a frame part by part, and builds a bounding
 * box for one frame that collision tests then probe. collectBounds fills bounds from the parts of
 * a frame's group that pass the typeIds filter. resizeBounds can then shrink that box, and
 * checkHit, checkTerrain and findHit sample its edges against canvas tiles and map objects. bounds
 * is shared state, so collectBounds must run before the edge tests. typeIds must be prepared with
 * clearTypes and addType before collectBounds.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class AnimationData {
	public String name;
	public short rectCount = 0;
	/**
	 * Each rect holds six shorts; indexes 0 to 3 go to setFrame as sheet x, y, width and height,
	 * and 2 and 3 also size the part in expandBounds.
	 */
	public short[][] rects;
	public short groupCount;
	/**
	 * groups[g] is a list of five-short parts: part[0] is a rect index, part[1..2] the offset for
	 * facing 0 and part[3..4] the offset for facing 1.
	 */
	public short[][][] groups;
	public short[] groupLengths;
	/**
	 * groupIndexes[action][frame] gives the group for that frame; a value of groupCount or more
	 * means nothing to measure.
	 */
	public short[][] groupIndexes;
	public byte[] tagBytes;
	public byte[] stateBytes;
	public byte[] flagBytes;

	/**
	 * Ten filter slots for rect indexes; -1 marks a free slot and 100 accepts every rect.
	 */
	public byte typeIds[];
	/**
	 * Four corners as x,y pairs: [0,1] top-left, [2,3] top-right, [4,5] bottom-right, [6,7]
	 * bottom-left; the top-right and bottom-left corners are rebuilt from the other two.
	 */
	public int bounds[]=new int[8];

	/**
	 * Grows the box to cover a part at (n, m) of size bw by bh; into an empty box, a part at
	 * (10,20) of size 8 by 4 gives top-left (10,20) and bottom-right (18,24).
	 */
	private void expandBounds(int n,int m,int bw,int bh){
		if(bounds[0] > n){bounds[0] = n;}
		if(bounds[1] > m){bounds[1] = m;}
		if(n + bw > bounds[4]){bounds[4] = n + bw;}
		if(m + bh > bounds[5]){bounds[5] = m + bh;}
		//[0]x1,y1
		//[2]x2,y1
		//[6]x1,y2
		//[4]x2,y2
		bounds[2] = bounds[4];bounds[3] = bounds[1];
		bounds[6] = bounds[0];bounds[7] = bounds[5];
	}
	public final void collectBounds(int action,int frame,int x,int y,int facing) { 	
		// An inverted empty box lets the first part set both corners; if no part passes the
		// filter, the extreme values stay in place.
		bounds[0 ]=Integer.MAX_VALUE;bounds[1 ]=Integer.MAX_VALUE;//bounds[0]x1,y1
		bounds[2 ]=Integer.MIN_VALUE;bounds[3 ]=Integer.MAX_VALUE;//bounds[2]x2,y1
		bounds[4 ]=Integer.MIN_VALUE;bounds[5 ]=Integer.MIN_VALUE;
		bounds[6 ]=Integer.MAX_VALUE;bounds[7 ]=Integer.MIN_VALUE;
		
		int group;
		if ((group=groupIndexes[action][frame])>= groupCount)
			return;

		int len=groups[group].length;
		short[] oneGroup;
		for (int i=0; i<len; i++){
			oneGroup=groups[group][i];			
			//only parts whose rect is in typeIds (or typeIds holds 100) count
			boolean flag=false;
			// A part is counted when any of the ten slots holds its rect index or 100.
			for(int k=0;k<10;k++){
				if(oneGroup[0]==typeIds[k] || 100==typeIds[k])	{
					flag=true;
					break;
				}
			}
			if(flag){
                // facing 0 reads offsets part[1],part[2]; facing 1 reads part[3],part[4].
                expandBounds(x + oneGroup[1+facing*2]
               		,y + oneGroup[1+facing*2+1]                    
               		,rects[oneGroup[0]][2],rects[oneGroup[0]][3]);
			}
		}
	}

	//shrink the bounds to value percent, keeping them centred
	public final void resizeBounds( int value, int type )	{
		// Each axis keeps its centre; with top 0, bottom 100 and value 80, k0 = 0 + 100*20/200 =
		// 10 and the length is 80, so the box spans 10 to 90.
		if(type==0)	{
			//height only
			int k0 = bounds[1] + (bounds[7] - bounds[1])*(100 - value)/200;
			int k1 = (bounds[7] - bounds[1])*value/100;
			bounds[1] = k0;
			bounds[3] = k0;
			bounds[5] = k0 + k1;
			bounds[7] = k0 + k1;
		}else if(type==1){
			//width only
			int k0 = bounds[0] + (bounds[2] - bounds[0])*(100 - value)/200;
			int k1 = (bounds[2] - bounds[0])*value/100;

			bounds[0] = k0;
			bounds[2] = k0 + k1;
			bounds[4] = k0 + k1;
			bounds[6] = k0;
		}else if(type==2){
			//width and height
			int k0 = bounds[0] + (bounds[2] - bounds[0])*(100 - value)/200;
			int k1 = bounds[1] + (bounds[7] - bounds[1])*(100 - value)/200;
			
			int l0 = (bounds[2] - bounds[0])*value/100;
			int l1 = (bounds[7] - bounds[1])*value/100;

			bounds[0] = k0;bounds[1] = k1;
			bounds[4] = k0 + l0;bounds[5] = k1 + l1;
			bounds[2] = bounds[4];bounds[3] = bounds[1];
			bounds[6] = bounds[0];bounds[7] = bounds[5];
		}
	}

	/**
	 * Fills the first free slot only; when all ten are taken the id is dropped.
	 */
	public final void addType( int id ){
		for(int i=0;i<10;i++){
			if(typeIds[i]== -1){
				typeIds[i]=(byte)id;
				break;
			}
		}
	}
	/**
	 * A new instance holds zeros, which match rect 0 and leave addType no free slot, so this must
	 * run first.
	 */
	public final void clearTypes(){
		for(int i=0;i<10;i++){
			typeIds[i]=-1;
		}
	}
	
	private AnimationData()
	{
		typeIds = new byte[10];	
	}

	/**
	 * Probes a line along the leading edge of the box, offset by (x, y): a vertical segment for
	 * left and right, a horizontal one for up and down. Returns the first map object whose touches
	 * call returns true.
	 */
	public final PlatformSprite findHit( int dir, int x, int y, AdventureCanvas canvas ) 	{
            int x0 = 0;
            int y0 = 0;
            int x1 = 0;
            int y1 = 0;
	
            // (x0, y0) is the probe start and (x1, y1) its extent: a full-height vertical segment
            // for right and left, a full-width horizontal one for down and up.
            switch( dir )
            	{
            	case 0:{//right
                    x0 = bounds[2];
                    y0 = bounds[3];
                    x1 = 0;
                    y1 = bounds[5] - bounds[3];
                    break;
            	}
            	case 1:{//left
                    x0 = bounds[0];
                    y0 = bounds[1];
                    x1 = 0;
                    y1 = bounds[5] - bounds[3];                            
                    break;
            	}
            	case 2:{//down
                    x0 = bounds[6];
                    y0 = bounds[7];
                    x1 = bounds[2] - bounds[0];
                    y1 = 0; 
                    break;
            	}
            	case 3:{//up
                    x0 = bounds[0];
                    y0 = bounds[1];
                    x1 = bounds[2] - bounds[0];
                    y1 = 0;
                    break;                            
            	}
            }
	
            PlatformSprite sprite;
            for( int i=0; i<canvas.mapObjects.size(); i++ ) 
            {
                sprite = (PlatformSprite)canvas.mapObjects.elementAt(i);
                
                // The last argument tells touches whether this animation's name equals the literal
                // shown.
                if(sprite.touches(canvas, x0+x, y0+y, x1, y1, name.equals("角色0") )) 
                {
                	// An object with areaType 10 stops only downward probes; from any other side
                	// the search ends with null at once, even if a later object would also touch.
                	if ( sprite.areaType == 10 && dir != 2 ) 
                        return null;
                    else
                        return sprite;
                }
            }
            return null;
	}	

	/**
	 * Set by checkHit only when no solid tile was found, so after a tile hit it still holds an
	 * older result.
	 */
	public PlatformSprite hitResult;
	/**
	 * Vertical edges are sampled every 2 pixels and horizontal ones every pixel, upper bound
	 * excluded; an edge from 0 to 10 tests 0, 2, 4, 6 and 8.
	 */
	public final boolean checkHit(int dir,int x, int y, AdventureCanvas canvas, boolean flag) {		
		switch( dir )
		{
		case 0:{
			for( int k = bounds[3]; k < bounds[5]; k += 2 )
			{
				if( canvas.isSolidAt( bounds[ 2 ] + x, k + y, flag ))
				{
					return true;
				}
			}
			break;
		}
		case 1:{
			for( int k = bounds[1]; k < bounds[7]; k += 2 )
			{
				if( canvas.isSolidAt( bounds[ 0 ] + x, k + y, flag ))
				{
					return true;
				}
			}			
			break;
		}
		case 2:{
			for( int k = bounds[0]; k < bounds[2]; k += 1 )
			{
				if( canvas.isSolidAt( k + x, bounds[ 5 ] + y, flag ))
				{
					return true;
				}
			}
			break;
		}
			
		case 3:{
			for( int k = bounds[0]; k < bounds[2]; k += 1 )
			{
				if( canvas.isSolidAt( k + x, bounds[ 1 ] + y, flag ))
				{
					return true;
				}
			}
			break;
		}
		}
		//no solid tile, so look for a map object in the way
		hitResult=findHit(dir,x,y,canvas);
			// With flag set, copy the edge of the blocking object that faces the mover into
			// canvas.contactX or contactY.
			if(flag && hitResult !=null){
				switch(dir){
				case 0:{
					canvas.contactX=hitResult.bounds[0];
					break;
				}
				case 1:{
					// A mover going left records the object's right edge minus 16.
					canvas.contactX=(hitResult.bounds[2] - 16); break;
				}
				case 2:{
					canvas.contactY=hitResult.bounds[1]; break;
				}
				case 3:{
					canvas.contactY=hitResult.bounds[7]; break;
				}
				}
			}
		return hitResult!=null;
	}

	/**
	 * Same edge sampling as checkHit, but compares each tile byte with terrainStatus. With flag
	 * set, the first matching point goes to setContactPoint.
	 */
	public final  boolean checkTerrain(int terrainStatus, int dir, int x, int y, AdventureCanvas canvas, boolean flag) {		
		// Stops at the first matching tile per side, so only that point reaches setContactPoint.
		boolean Hit=false;
		switch( dir ){
		case 0:{
			for( int k = bounds[3]; k < bounds[5]; k += 2 ){
				byte b=canvas.getMapTile(x + bounds[2], y + k);
				if(b==terrainStatus) 
				{
					Hit=true;
					if(flag) canvas.setContactPoint(x + bounds[2], y + k);
					break;
				}
			}
			break;
		}
		case 1:{
			for( int k = bounds[1]; k < bounds[7]; k += 2 )
			{
				byte b=canvas.getMapTile(bounds[0] + x, k + y);
				if(b==terrainStatus) 
				{
					Hit = true;
					if(flag) canvas.setContactPoint(bounds[0] + x, k + y);
					break;
				}
			}			
			break;
		}
		case 2:{
			for(int k = bounds[0]; k < bounds[2]; k += 1 ){
				byte b=canvas.getMapTile( k + x, bounds[ 5 ]+y);
				if(b==terrainStatus)
				{
					Hit = true;
					if(flag) canvas.setContactPoint(k + x, bounds[5] + y);
					break;
				}
			}
			break;
		}
		case 3:{
			for( int k = bounds[0]; k < bounds[2]; k += 1 )
			{
				byte b=canvas.getMapTile( k + x, bounds[ 1 ]+y);
				if(b==terrainStatus)
				{
					Hit = true;
					if(flag) canvas.setContactPoint(k + x, bounds[1] + y);
					break;
				}
			}
			break;
		}
		}		
		return Hit;
	}

	/**
	 * Rect indexes of rectCount or more are skipped without drawing.
	 */
	private void drawPart(Graphics g,SpriteImage sprite, int x, int y,
			  byte rectIndex, byte dir) {
		if(rectIndex>=rectCount){
			return;
		}
      sprite.setFrame(rects[rectIndex][0], rects[rectIndex][1], rects[rectIndex][2], rects[rectIndex][3]);
      if(dir==1)
      {
    	  // setFrame clears the flip flag, so the flip must be set after it on every call.
    	  sprite.setFlipped();
      }
      sprite.draw(g, x, y);      
        
	}	

	public final void draw(Graphics g, SpriteImage sprite, int pX, int pY,
			  short group, byte dir) {
		if(group>=groupCount){
			return;
		}
		short[][] parts = groups[group];
		short[] part;

		// Parts are drawn in list order, so later parts cover earlier ones.
		int len=groups[group].length;
		for (int i = 0; i < len; i++) {
			part = parts[i];
			drawPart(g, sprite,
					pX + part[1 + dir*2],
					pY + part[1 + dir*2+1],
					(byte) part[0], dir);
		}
	}

 /**
  * The first short is the record count; the stream is closed even when a read fails, and the
  * lookup needs Normal.instance to be set.
  */
 public static AnimationData[] loadAnimations(String path)throws IOException{
	InputStream in=Normal.instance.getClass().getResourceAsStream(path);
 	DataInputStream dis=new DataInputStream(in); 
 	try{
 	AnimationData[] animations=new AnimationData[dis.readShort()];
 	for(int idx=0;idx<animations.length;idx++)
 		animations[idx]=readAnimation(dis);
 	return animations;
 	}finally{
 		dis.close();
 	}
 }
 private static AnimationData readAnimation(DataInputStream dis) throws IOException{
 	AnimationData anim=new AnimationData();
 	// Fields are read strictly in file order; every skipped read keeps the stream aligned with
 	// later fields.
 	dis.readByte();//version
 	anim.name=dis.readUTF();
     dis.readByte();
     dis.readShort();dis.readShort();

     anim.rects=new short[(anim.rectCount=dis.readShort())][6];//rects
     for (int i=0; i<anim.rects.length; i++)
    	 	for (int j=0; j<anim.rects[i].length; j++)
    	 		anim.rects[i][j]=dis.readShort();
               
     anim.groups=new short[anim.groupCount=dis.readShort()][][]; //groups
     for (int gi=0, k=anim.groups.length, i, j; gi<k; gi++)
     {
    	 	// Each group begins with its part count, followed by five shorts per part.
    	 	anim.groups[gi]=new short[i=dis.readShort()][];
    	 	for (j=0; j<i; j++)
    	 	{
    	 		anim.groups[gi][j]=new short[5];    			
    	 		for(int l=0;l<anim.groups[gi][j].length;l++)
    	 			anim.groups[gi][j][l]=dis.readShort();
    	 	}
     }
          
     
     //group indexes
     int count;
     // groupLengths mirrors the length of each groupIndexes row.
     anim.groupIndexes=new short[(anim.groupLengths=new short[count=dis.readShort()]).length
			 ][];     
     for(int gi=0,i,j; gi<count; gi++)     {
     	anim.groupIndexes[gi]=new short[anim.groupLengths[gi]=dis.readShort()];
     	for (j=0; j<anim.groupIndexes[gi].length; j++)
     		anim.groupIndexes[gi][j]=dis.readShort();            		
     }             

     dis.readByte();dis.readByte();
     dis.readShort();dis.readShort();
                       
     	// Three byte arrays of one shared count are stored one after another, not interleaved.
     	anim.tagBytes=new byte[count=dis.readShort()];
     	anim.stateBytes=new byte[count];
     	anim.flagBytes=new byte[count];
     	for (int i=0; i<count; i++)
     		anim.tagBytes[i]=dis.readByte();
     	for (int i=0; i<count; i++)
     		anim.stateBytes[i]=dis.readByte();
     	for (int i=0; i<count; i++)
     		anim.flagBytes[i]=dis.readByte();
     return anim;
 }
}
