/*
 * Serializable plain record of one image: id, thumbnail and full paths, plus selection flag.
 */
package com.ralrerio.layout.libspic;

import java.io.Serializable;

/**
 * 图片item类<br/>
 */
public class ImageItem implements Serializable {
	
	public boolean isSelected = false;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	
}
