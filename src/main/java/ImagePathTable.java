/**
 * Maps an image id to a resource path for a PNG file; ids 0 to 59 each have one path. Paths sit at
 * the resource root or in the cover, map or menglong folders. Any other id yields an empty string,
 * so callers must check for it before loading.
 */
public final class ImagePathTable {
	public static String getImagePath(int imgId)
	{
		// Returned unchanged for ids without a case, including negatives.
		String fileName="";
		switch (imgId) {
		case 0:
			fileName="/back.png";
			break;
		case 1:
			fileName="/button.png";
			break;
		case 2:
			fileName="/chenghao.png";
			break;
		case 3:
			fileName="/conf.png";
			break;
		case 4:
			// Ids 4 to 9 all come from the cover folder.
			fileName="/cover/cloud.png";
			break;
		case 5:
			fileName="/cover/et.png";
			break;
		case 6:
			fileName="/cover/head.png";
			break;
		case 7:
			fileName="/cover/menu.png";
			break;
		case 8:
			fileName="/cover/name.png";
			break;
		case 9:
			fileName="/cover/title.png";
			break;
		case 10:
			fileName="/e0.png";
			break;
		case 11:
			fileName="/e1.png";
			break;
		case 12:
			fileName="/e2.png";
			break;
		case 13:
			fileName="/e3.png";
			break;
		case 14:
			fileName="/eboss0.png";
			break;
		case 15:
			fileName="/flash.png";
			break;
		case 16:
			fileName="/frame.png";
			break;
		case 17:
			fileName="/hiteffect.png";
			break;
		case 18:
			fileName="/ico.png";
			break;
		case 19:
			fileName="/intro.png";
			break;
		case 20:
			fileName="/jiahao.png";
			break;
		case 21:
			fileName="/load1.png";
			break;
		case 22:
			fileName="/load2.png";
			break;
		case 23:
			fileName="/logo1.png";
			break;
		case 24:
			fileName="/logo2.png";
			break;
		case 25:
			// Ids 25 to 46 come from the map folder.
			fileName="/map/acball.png";
			break;
		case 26:
			fileName="/map/acblock.png";
			break;
		case 27:
			fileName="/map/acbox.png";
			break;
		case 28:
			fileName="/map/acbutton.png";
			break;
		case 29:
			fileName="/map/acci.png";
			break;
		case 30:
			fileName="/map/acdoor1.png";
			break;
		case 31:
			fileName="/map/acdoor2.png";
			break;
		case 32:
			fileName="/map/acdoor3.png";
			break;
		case 33:
			fileName="/map/acfire.png";
			break;
		case 34:
			fileName="/map/acjuzi.png";
			break;
		case 35:
			fileName="/map/acpower.png";
			break;
		case 36:
			fileName="/map/acquan.png";
			break;
		case 37:
			fileName="/map/acray.png";
			break;
		case 38:
			fileName="/map/acriver.png";
			break;
		case 39:
			fileName="/map/acrock.png";
			break;
		case 40:
			fileName="/map/acrockdoor.png";
			break;
		case 41:
			fileName="/map/map.png";
			break;
		case 42:
			fileName="/map/npc1.png";
			break;
		case 43:
			fileName="/map/npc2.png";
			break;
		case 44:
			fileName="/map/npc3.png";
			break;
		case 45:
			fileName="/map/npc4.png";
			break;
		case 46:
			fileName="/map/npc5.png";
			break;		
		case 47:
			// Ids 47 to 50 come from the menglong folder, numbered 0 to 3.
			fileName="/menglong/meng_0.png";
			break;		
		case 48:
			fileName="/menglong/meng_1.png";
			break;		
		case 49:
			fileName="/menglong/meng_2.png";
			break;		

		case 50:
			fileName="/menglong/meng_3.png";
			break;		
		case 51:
			fileName="/menubar.png";
			break;		
		case 52:
			fileName="/num.png";
			break;		
		case 53:
			fileName="/num2.png";
			break;		
		case 54:
			fileName="/rightleft.png";
			break;		
		case 55:
			fileName="/role.png";
			break;	
		case 56:
			fileName="/status.png";
			break;	
		case 57:
			fileName="/tipframe.png";
			break;	
		case 58:
			fileName="/updown.png";
			break;	
		case 59:
			fileName="/weapon.png";
			break;	
		}
		return fileName;
	}

}
