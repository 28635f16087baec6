/*
 * Plain data holder: a named bucket with its image items and count.
 */
package com.ralrerio.layout.libspic;

import java.util.List;

/**
 * 照片的Bucket类<br/>
 */
public class ImageBucket {

	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
