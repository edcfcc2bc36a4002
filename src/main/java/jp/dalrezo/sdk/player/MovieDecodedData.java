/*
 * Holds one decoded video frame copied out of a codec output buffer, with a using flag that marks
 * its ring slot as filled. Array sizes and the copy layout come from the static geometry in
 * MovieDecodedBuffer, so instances must be built after setFormat. add copies Y plus either
 * interleaved UV or separate U and V planes according to getRenderType, and reset frees the slot
 * without clearing the arrays.
 */
package jp.dalrezo.sdk.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MovieDecodedData {

    // 使っているかどうか
    private boolean using = false;
    /**
     * Initializers run before the constructor body, so Y and UV arrays exist for every render
     * type, including the disabled one.
     */
    private byte[] yData =  new byte[MovieDecodedBuffer.sizeY];
    private byte[] uvData = new byte[MovieDecodedBuffer.sizeUV];
    private byte[] uData;
    private byte[] vData;

    private long timestamp;

    MovieDecodedData(){
        if(MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_Y_U_V){
            yData =  new byte[MovieDecodedBuffer.sizeY];
            // U and V each hold a quarter of the luma size: 1920x1080 gives 518400 bytes each.
            uData = new byte[MovieDecodedBuffer.sizeUV/2];
            vData = new byte[MovieDecodedBuffer.sizeUV/2];
        }
        else if(MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_Y_UV){
            yData =  new byte[MovieDecodedBuffer.sizeY];
            uvData = new byte[MovieDecodedBuffer.sizeUV];
        }
    }

    boolean add(ByteBuffer buffer,long timestamp){
        // A filled slot refuses new data, so the buffer keeps lastIndex where it is.
        if(using)return false;

        using = true;
        // The slot is marked used before this check, yet false is returned, so the buffer neither
        // counts nor advances.
        if(MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_DISABLE){
            MovieDecodedBuffer.supportedFormat = false;
            return false;
        }
        else if(MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_Y_U_V){
            try{
                // With nonzero crop offsets nothing is copied on this path, yet the timestamp is
                // stored and true returned.
                if(MovieDecodedBuffer.cropLeft == 0 && MovieDecodedBuffer.cropTop == 0){
                    ((Buffer) buffer).position(0);
                    buffer.get(yData, 0, MovieDecodedBuffer.width * MovieDecodedBuffer.height);

                    // U starts after stride*sliceHeight bytes and V a quarter of that later:
                    // stride 1920 and slice height 1088 give 2088960 and 2611200.
                    int uOffset = MovieDecodedBuffer.stride * MovieDecodedBuffer.sliceHeight;
                    ((Buffer) buffer).position(uOffset);
                    // widthUV*heightUV/2 equals sizeUV/2, the length of each array.
                    buffer.get(uData, 0, MovieDecodedBuffer.widthUV * MovieDecodedBuffer.heightUV / 2);

                    final int vOffset = uOffset + MovieDecodedBuffer.stride * MovieDecodedBuffer.sliceHeight / 4;
                    ((Buffer) buffer).position(vOffset);
                    buffer.get(vData, 0, MovieDecodedBuffer.widthUV * MovieDecodedBuffer.heightUV / 2);
                }
            }catch (Exception e){
                // A failed copy, such as a buffer too short for the offsets, marks the format
                // unsupported but still fills the slot.
                MovieDecodedBuffer.supportedFormat = false;
            }
        }else if(MovieDecodedBuffer.getRenderType() == PlayerConst.RENDER_TYPE_Y_UV){
            try{
                if(MovieDecodedBuffer.cropLeft == 0 && MovieDecodedBuffer.cropTop == 0){
                    ((Buffer) buffer).position(0);
                    // Copies width*height bytes from the start, so the luma rows must be packed
                    // with no stride padding.
                    buffer.get(yData, 0, MovieDecodedBuffer.width * MovieDecodedBuffer.height);

                    ((Buffer) buffer).position(MovieDecodedBuffer.stride * MovieDecodedBuffer.sliceHeight);

                    buffer.get(uvData, 0, MovieDecodedBuffer.widthUV * MovieDecodedBuffer.heightUV);
                }
                else{
                    // Copied row by row, skipping crop offsets and stride padding: row i starts at
                    // (cropTop+i)*stride+cropLeft, and chroma row i at (cropTop/2+i)*stride+cropLeft.
                    int index = 0;
                    for (int i = 0; i < MovieDecodedBuffer.height; i++) {
                        ((Buffer) buffer).position(MovieDecodedBuffer.cropTop * MovieDecodedBuffer.stride + i * MovieDecodedBuffer.stride + MovieDecodedBuffer.cropLeft);
                        buffer.get(yData, index, MovieDecodedBuffer.width);
                        index += MovieDecodedBuffer.width;
                    }
                    index = 0;
                    int uvOffset = MovieDecodedBuffer.stride * MovieDecodedBuffer.sliceHeight;
                    for (int i = 0; i < MovieDecodedBuffer.heightUV; i++) {
                        ((Buffer) buffer).position(uvOffset + MovieDecodedBuffer.cropTop / 2 * MovieDecodedBuffer.stride + i * MovieDecodedBuffer.stride + MovieDecodedBuffer.cropLeft);
                        buffer.get(uvData, index, MovieDecodedBuffer.widthUV);
                        index += MovieDecodedBuffer.widthUV;
                    }
                }
            }catch(Exception e){
                MovieDecodedBuffer.supportedFormat = false;
            }
        }
        // Set on every successful path, including the ones where the copy failed.
        this.timestamp=timestamp;
        return true;
    }

    /**
     * Returns true only when a filled slot was freed, which keeps the buffer's usingCnt exact.
     */
    boolean reset(){
        if(using){
            using = false;
            timestamp=-1;
            return true;
        }
        return false;
    }

    void free(){
        reset();
        yData = null;
        uvData = null;
    }

    boolean isUsing(){
        return using;
    }

    /**
     * The long is narrowed to int, so values above Integer.MAX_VALUE wrap.
     */
    int getTimestamp(){
        return (int)timestamp;
    }

    byte[] getYData(){
        return yData;
    }

    byte[] getUVData(){
        return uvData;
    }

    byte[] getUData(){
        return uData;
    }

    byte[] getVData(){
        return vData;
    }

    int getWidth(){
        return MovieDecodedBuffer.width;
    }
    int getHeight(){
        return MovieDecodedBuffer.height;
    }

    int getWidthUV(){
        return MovieDecodedBuffer.widthUV;
    }
    int getHeightUV(){
        return MovieDecodedBuffer.heightUV;
    }

    int getType(){
        return MovieDecodedBuffer.type;
    }
}
