/*
 * Loads one image from a resource path when constructed and keeps its width and height beside it
 * for later size checks.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 图片类. 
 * <p>简要介绍：</p>
 * <p>该类从资源路径加载一张图片，并记录其宽度和高度.</p> 
 */

public final class LoadedImage
{
		
	//图片
	private Image image;
	
	//图片宽度
	private int width;
	
	//图片高度
	private int imageHeight;	
	

	//构造器方法，从指定路径加载图片
	public LoadedImage(String path){
		try {
			
			Image img = Image.createImage(path);/*加载图片*/;
			
			this.width = img.getWidth();
			
			this.imageHeight = img.getHeight();
			
			this.image = img; 
		
		} catch (IOException e) {
			
			// On a load failure the image stays null and both sizes stay 0.
			e.printStackTrace();
			
		}		
	}

	
	

	//返回图片对象
	public final Image getImage(){
		
		return image; 
	
	}

	//返回图片宽度
	public final int getWidth(){
		
		return width; 
	
	}

	//返回图片高度
	public final int getHeight(){
		
		return imageHeight; 
	
	}
	

		
}
