/*
 * Keeps a fixed ring of BUFFER_FRAME_SIZE decoded video frames and the frame geometry they share.
 * setFormat reads crop, stride and slice height from the codec's output format into static fields,
 * then rebuilds the ring. add fills the slot at lastIndex, getNextFrame and deleteFirstFrame
 * consume at firstIndex, and usingCnt counts filled slots. Because the geometry is static, every
 * instance and every MovieDecodedData sees the last format set.
 */
package jp.dalrezo.sdk.player;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class MovieDecodedBuffer {
	
	/**
	 * Ring length; reset and the rebuild in setFormat both loop to this count.
	 */
	static int BUFFER_FRAME_SIZE = 5;

	private ArrayList<MovieDecodedData> datas;
	private int firstIndex = 0;
	private int lastIndex = 0;
	
	private int usingCnt = 0;
	 
	static int sizeY = 0;
	static int sizeUV = 0;
	
	static int width = 0, height = 0;
    static int widthUV = 0, heightUV = 0;
    static int type = GLES20.GL_UNSIGNED_BYTE;
    static int cropLeft = 0;
    static int cropTop = 0;
    static int stride = 0;
    static int sliceHeight = 0;
    static int fmt = 0;
    
    static boolean supportedFormat = true;
	
	public MovieDecodedBuffer(){
		init();
	}

	void init() {
		datas = new ArrayList<MovieDecodedData>(BUFFER_FRAME_SIZE);
	}
	
	public void setFormat(MediaFormat format,int vwidth, int vheight){
        try{
            // Crop bounds are inclusive, hence the +1: crop-right 1919 with crop-left 0 gives
            // 1920.
            width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
            height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;

            fmt = format.getInteger("color-format");

            stride = format.getInteger("stride");
            sliceHeight = format.getInteger("slice-height");

            cropLeft = format.getInteger("crop-left");
            cropTop = format.getInteger("crop-top");
        }catch(Exception e){
            width = vwidth;
            height = vheight;

            stride = vwidth;
            if(vheight == 1080)sliceHeight = 1088;
            else if(vheight == 720)sliceHeight = 736;
            else sliceHeight = vheight;

            cropLeft = 0;
            cropTop = 0;
        }
        // Chroma is full width at half height, as for interleaved UV: 1920x1080 gives sizeY
        // 2073600 and sizeUV 1036800.
        widthUV = width;
        heightUV = height / 2;

        sizeY = width * height;
        sizeUV = widthUV * heightUV;

		// Slots size their arrays from the static sizes when constructed, so they must be created
		// after those are set. A later format change replaces the slots and empties the ring.
		usingCnt = 0;
		datas.clear();
		firstIndex = 0;
		lastIndex = 0;
		for (int i = 0; i < BUFFER_FRAME_SIZE; i++) {
			datas.add(new MovieDecodedData());
		}
	}

	void add(ByteBuffer buffer, long timestamp) {
		// When the slot is still filled, or refuses the frame, the frame is dropped and neither
		// index moves.
		if (datas.get(lastIndex).add(buffer, timestamp)) {
			usingCnt++;
			lastIndex++;
			if (lastIndex >= BUFFER_FRAME_SIZE) {
				lastIndex = 0;
			}
		}
	}

	MovieDecodedData getNextFrame(){
		// After free, null is returned instead of touching the ring.
		if(datas == null)return null;
		MovieDecodedData checkData = datas.get(firstIndex);
		// Only a filled head slot is handed out.
		if(checkData != null && checkData.isUsing())return checkData;
		return null;
	}
	void deleteFirstFrame(){
		// usingCnt drops only if the slot was filled, even though firstIndex always advances.
		boolean deletedFlg = datas.get(firstIndex).reset();
		firstIndex++;
		if (firstIndex >= BUFFER_FRAME_SIZE) {
			firstIndex = 0;
		}
		if(deletedFlg)usingCnt--;
	}
	
	int getSizeY(){
		return sizeY;
	}

	int getSizeUV(){
		return sizeUV;
	}
	
	int getWidth(){
		return width;
	}
	int getHeight(){
		return height;
	}

	int getWidthUV(){
		return widthUV;
	}
	int getHeightUV(){
		return heightUV;
	}
	
	int getType(){
		return type;
	}
	
	int getUsedSize(){
		return usingCnt;
	}
	
	// render format: NV12 = 1 / YUV_420p = 2 / not support = -1
	static int getRenderType(){
		// fmt 0, which is left after the fallback path, disables rendering, the planar format
		// selects separate U and V, and every other format is treated as interleaved UV.
		int renderFmt = PlayerConst.RENDER_TYPE_Y_UV;
        switch (fmt){
            case 0:
            case PlayerConst.COLOR_QCOM_FormatYUV420PackedSemiPlanar64x32Tile2m8ka:
                renderFmt = PlayerConst.RENDER_TYPE_DISABLE; //not support
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                renderFmt = PlayerConst.RENDER_TYPE_Y_U_V; //YUV_420p
                break;
            default:
                renderFmt = PlayerConst.RENDER_TYPE_Y_UV; //YUV NV12
        }
        return renderFmt;
	}
	boolean isSupportedFormat(){
		return supportedFormat;
	}
	
	/**
	 * Empties every slot but keeps its arrays, so the ring can be refilled without setFormat.
	 */
	void reset(){
		if(datas != null){
			for (int i = 0; i < BUFFER_FRAME_SIZE; i++) {
				datas.get(i).reset();
			}
		}
		firstIndex=0;
		lastIndex=0;
		usingCnt=0;
	}
	
	/**
	 * Drops the slots entirely; setFormat must run again before further use.
	 */
	void free(){
		if(datas != null){
            int size = datas.size();
            for (int i = 0; i < size; i++) {
                datas.get(i).free();
            }
            datas.clear();
            datas = null;
        }
        firstIndex = 0;
        lastIndex = 0;
        usingCnt = 0;
    }
}
