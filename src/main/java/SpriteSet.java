import javax.microedition.lcdui.Graphics;

public final class SpriteSet{
   private int[]    imageIds;
   private byte[][] sequences;
   public int[] dimensions;
   public int[][] frameTable;

   /* frame list and animation list are stored in same resource */
   public SpriteSet(int resId){
      this(resId, -1);
   }
   
    public SpriteSet(int packId, int baseImage){
      // The constructor reads a fixed layout: four 4-byte ints, a palette flag byte at offset 16,
      // a frame count byte at offset 17, then per frame three ints plus an optional palette int,
      // then the animation lists.
      GameMidlet.canvas.acquirePack(ResourceCanvas.getPackIndex(packId));
      byte[] bytes = GameMidlet.canvas.getResourceBytes(packId);
      int pos = 0;
      
      // read dimensions
      dimensions= new int[4];
      for (int i = 0; i < 4; ++i){
         dimensions[i] = ResourceCanvas.readInt(bytes, pos);
         pos+=4;
      }
      pos++;//palette flag byte
      
      // The flag is read by absolute offset; pos was advanced past it only to keep the cursor in
      // step.
      boolean hasIndividualPalette = (bytes[16] > 0);
      pos++;//frame count byte

      // read frame count
      byte numFrames = bytes[17];
      this.imageIds = new int[numFrames];
      frameTable = new int[numFrames][3];
      // read each frame entry
      for (int c = 0; c < numFrames; ++c){
         //read frame id
         int fileId = ResourceCanvas.readInt(bytes, pos);
         pos+=4;
         //read x and y offset
         frameTable[c][1] = ResourceCanvas.readInt(bytes, pos);
         pos+=4;
         frameTable[c][2] = ResourceCanvas.readInt(bytes, pos);
         pos+=4;
         int paletteId = -1;
         // read separate palette if it exists
         if (hasIndividualPalette){
            paletteId = ResourceCanvas.readInt(bytes, pos);
            pos += 4;
         } 
         
         // each frame uses its own image
         frameTable[c][0] = c;
         // load the frame image
         imageIds[c] = GameMidlet.canvas.loadImageFrame(fileId, baseImage == -1 ? paletteId : baseImage);
      }
      
      // read number of animations
      byte animCount = bytes[pos++];
      sequences = new byte[animCount][];
      
      // read each animation
      for (int i = 0; i < animCount; i++){
         // Each animation is a length byte followed by that many frame indices.
         sequences[i]= new byte[bytes[pos++]];
         // read each frame's actual index
         for ( int c =0; c < sequences[i].length; c++){
            sequences[i][c] = bytes[pos++];
         }
      }
   }
   
   //draw sprite by frame id
   public final void drawFrame(Graphics g, int frameId, int x, int y, int anchor){
      GameMidlet.canvas.drawImageFrame(g, imageIds[ frameTable[frameId][0]], -1, x, y, anchor);
   }
   
   public final void drawFrameOffset(Graphics g, int frameId, int x, int y, int anchor){
      GameMidlet.canvas.drawImageFrame(g, imageIds[ frameTable[frameId][0]], -1, x+frameTable[frameId][1], y+frameTable[frameId][2], anchor);
   }
   
   public final void drawSequence(Graphics g, int x, int y){
      // Only the first animation is ever drawn, each frame placed at its stored x/y offset.
      for (int i=0; i < sequences[0].length; i++){
         byte frame = sequences[0][i];
         drawFrame(g, frame, x + frameTable[frame][1], y + frameTable[frame][2],0);
      }
   }
   
   public final int frameWidth(int frameId){
      return GameMidlet.canvas.getImageProperty(imageIds[ frameTable[frameId][0]], -1, 0);
   }
   
   public final int frameHeight(int frameId){
      return GameMidlet.canvas.getImageProperty(imageIds[ frameTable[frameId][0]], -1, 1);
   }
   
   public final int frameOffsetX(int frameId){
      return frameTable[frameId][1];
   }
   
   public final void releaseImages(){
      for (int i = 0; i < imageIds.length; i++)
         GameMidlet.canvas.releaseImage(imageIds[i]);
      
   }
}
