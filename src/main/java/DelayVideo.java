/*
 * Shows a live camera image in which each pixel is copied from a past frame chosen for that pixel,
 * so some regions lag behind others. captureEvent copies every camera frame into an 80-slot ring
 * buffer. setupBlendMap builds a per-pixel table saying how far into that buffer to look, using a
 * circular, left/right, top-down or brightness-based shape. draw combines the table and the buffer
 * to paint the window, then a status strip. Keys choose the shape, move the circle's center to the
 * mouse, and toggle saving; captureEvent, draw and keyPressed are synchronized on the applet, so
 * buffer writes, map rebuilds and painting never interleave.
 */
import java.awt.Frame;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.video.Capture;

/*
 * Brightness/Delay Video Sampling- Capture video images and 
 * sample delayed frames based on pixel brightness or other
 * mapping functions.
 */
public class DelayVideo extends PApplet {

  static int fps = 30;
  
  Capture camera;

  /**
   * Each slot is allocated once in setup at video size; captureEvent overwrites slots in turn
   * rather than allocating new images.
   */
  PImage[] timeBuffer;   // ring buffer of captured frames
  final int timeBufferSize = 80;

  // quantize interpolation/blend levels 
  // (for fixed point pixel value blending)
  // 16 levels can be fast since we have
  // 4 layer bit shifting, but sacrifices picture quality
  final int blendLevels     = 16;
  /**
   * Shifting a map entry right by this many bits leaves the frame offset, and masking with
   * blendLevelsMASK keeps the low level.
   */
  final int blendLevelsL2  =  4; // log2 of blendLevels
  final int blendLevelsMASK = 15 ; 

  final int scale = 40;

  final int vvw = 240;       // video size
  final int vvh = 160; 
  final int svw = vvw / 1; // simulation size
  final int svh = vvh / 1; 
  final int vwo2 = vvw/2; // unit circle radius sizes
  final int vho2 = vvh/2; // for time offset map

  /**
   * Center of the circular map in pixels; it starts at mid-image and follows the mouse when
   * blendType is 1.
   */
  int cw, ch;

  boolean newFrame; 

  int saving;   // 0=not saving 1=saving

  /**
   * Next slot captureEvent will overwrite, which is also the slot holding the oldest frame.
   */
  int iBuffer;  // buffer counter

  /**
   * One packed int per pixel: frame offset times 16 plus a level from 0 to 15; the largest value,
   * 79*16=1264, gives offset 79.
   */
  int[] blendMap;

   int functionType; // 0=circular 
           //1=lft/rt 2=bot/top 3=whole imag

  int blendType  ;    // 0=center acts as input (center delays)
                 // 1=mouse position acts as center
                 


Frame controlFrame;


  
  // create a special PFont object
  PFont myFont; 
  
    public void setup(){
      size(vvw,vvh+16);
                
    camera = new Capture( this, vvw, vvh, fps );
    camera.start();

    timeBuffer = new PImage[timeBufferSize];
    for (int i=0; i<timeBufferSize; i++) {
      timeBuffer[i] = new PImage(vvw, vvh);
    }
    iBuffer = 0;

    cw = (svw/2);
    ch = (svh/2);


    // ----- TEXT/FONT ---------------------------------------------
    myFont = createFont("Arial", 14); 
    fill(64, 64, 64);  // text color
    textFont(myFont);


    functionType = 0;

    blendType  = 0;
  
    setupBlendMap();
    
     }


  public void setupBlendMap() {

    float xd, yd, mapVal;

    blendMap = new int[vvw*vvh];

    if (functionType == 0) {   // circular
      for (int y=0; y<vvh; y++) {
        for (int x=0; x<vvw; x++) {
          int index = y*vvw+x;

          // Distances are normalised separately by width and height, so the rings are ellipses
          // matching the frame's proportions.
          xd = (x-cw)/(float)vvw;
          yd = (y-ch)/(float)vvh;

          // distance from center
          float d = sqrt( xd*xd + yd*yd) ;
          // Pixels within 0.1 of the center get offset 0, which is the oldest buffered frame.
          if (d<0.1f) { 
            mapVal = 0.0f;
          }
          else {
            // convert
            float t = min(d - 0.1f, 0.99f);

            // lerp from 0 to 1 returns t unchanged.
            t = lerp(0.0f, 1.0f, t);

            // Example at corner (0,0): xd=yd=-0.5, d≈0.707, t≈0.607, pow gives ≈0.741, entry
            // 1264*0.741≈936, so offset 58, level 8.
            mapVal = pow(t, 0.6f); 
          }
          // frame offset in the high bits, blend level in the low bits
          blendMap[index] = (int)( ((timeBufferSize-1)*blendLevels)*min(1, mapVal ));
        }
      }
    }


    if (functionType == 1) {   // left/right
      for (int y=0; y<vvh; y++) {
        for (int x=0; x<vvw; x++) {
          int index = y*vvw+x;

              // convert
              float t = x-vwo2;
              t = t/vwo2;
              t = abs(t);
              // Capping at 0.99 keeps the edge entry at 1251 (offset 78), so it never wraps onto
              // the oldest frame.
              t = min(t, 0.99f);

            t = lerp(0.0f, 1.0f, t);

              mapVal = t;

          blendMap[index] = (int)(((timeBufferSize-1)*blendLevels)*min(1,mapVal));
        }
      }
    }


    if (functionType == 2) {   // bottom to top
      for (int y=0; y<vvh; y++) {
        for (int x=0; x<vvw; x++) {
          int index = y*vvw+x;

              // convert
              float t = y;
              t = t/vvh;
              t = max( 0.0f, t); 
              t = min(t, 0.99f);
            t = lerp(0.0f, 1.0f, t);
              mapVal = t;

          blendMap[index] = (int)(((timeBufferSize-1)*blendLevels)*min(1,mapVal));
        }
      }
    }


    if (functionType == 3) {   // image brightness

      for (int y=0; y<vvh; y++) {
        for (int x=0; x<vvw; x++) {
          int index = y*vvw+x;

              // convert
              float t = brightness(camera.pixels[index]);
              // Brightness runs 0..255 in the default color mode, giving t below 1; the map is
              // taken from whichever camera frame is current when it is rebuilt, and stays fixed
              // until the next rebuild.
              t = t/256;
              t = max( 0.0f, t); 
              t = min(t, 0.99f);
            t = lerp(0.0f, 1.0f, t);
              mapVal = t;

          blendMap[index] = (int)(((timeBufferSize-1)*blendLevels)*min(1,mapVal));
        }
      }
    }


  }



  public synchronized void captureEvent(Capture camera) {
    // Both capture and draw hold the applet's lock, so a frame is never half-copied while being
    // displayed.
    camera.read();

    timeBuffer[iBuffer].copy(camera,0,0,vvw,vvh,0,0,vvw,vvh);
    iBuffer++;
    // Wrapping here keeps iBuffer pointing at the oldest frame, which draw relies on when adding
    // offsets.
    if (iBuffer>=timeBufferSize) iBuffer = 0;

    newFrame = true;
  }




    public synchronized void draw(){
      // Redraws only after a new camera frame, so the window updates at capture rate.
      if (!newFrame) return;

    // ---------------------------------------------------------------
     noStroke();

    // -------------------------------------------- /vision blending

  if (blendType==1) { // --------------------------------------
      cw = mouseX;  // mouse position becomes the map center
      ch = mouseY;
      // The whole map is rebuilt on every new frame while following the mouse.
      setupBlendMap();
  }

for (int y=0; y<vvh; y++) {
  for (int x=0; x<vvw; x++) {
    int index = y*vvw + x;

          // create the frame sampling interpolation for this pixel
      int  blendMapA = blendMap[index] >> blendLevelsL2;

        int blend =  blendMap[index] & blendLevelsMASK ;

      // Offset 0 lands on the oldest frame, offset 79 on the newest (iBuffer-1); e.g. iBuffer 10
      // and offset 75 gives slot 5.
      int idx = (iBuffer+blendMapA) % timeBufferSize;
       
       
          int col0 = timeBuffer[idx].pixels[index];
          
      set(x, y, col0 );  
      }
    }

  
      drawLabel();

      if (saving==1) {
        saveFrame("delay/####.tif");
      }

      newFrame = false;
    }


    // ---------------------------------------------------------------
    // ---------------------------------------------------------------
   public synchronized void keyPressed() {
    if (keyCode == SHIFT) {
      // Toggles between 0 and 1.
      saving = 1-saving;
    }

    // Unlike keys 2 to 4, this key keeps the current blendType, so the circle can keep following
    // the mouse.
    if (keyCode == '1') {
      functionType = 0; 
      setupBlendMap();
    }

    if (keyCode == '2') {
      functionType = 1;
      setupBlendMap();
      blendType = 0;
    }

    if (keyCode == '3') {
      functionType = 2;
      setupBlendMap();
      blendType = 0;
    }


    if (keyCode == '4') {
      functionType = 3;
      setupBlendMap();
      blendType = 0;
    }

    if (keyCode == '5') {
      blendType = 0;
    }

    if (keyCode == '6') {
      blendType = 1;
    }

  }   


  public void drawLabel() {
    // ------------------------------------------- ---- TEXT ----------
     fill(240, 240, 240);
     // Fills the strip below the video; the part of the rectangle beyond the window is clipped.
     rect (0,vvh,vvw,vvh+20);
     fill(64, 64, 64);
    String fnStr = "?"; 
    switch (functionType) {
      case 0: fnStr = "Circular"; break;
      case 1: fnStr = "Left+Right"; break;
      case 2: fnStr = "Bottom to Top"; break;
      case 3: fnStr = "Image Brightness"; break; 
      default:
        fnStr = "?";
    }

    String blStr = "?";
     switch (blendType) {
      case 0: blStr = "center"; break;
      case 1: blStr = "mouse"; break;
      default:
        blStr = "?";
    }

    String svStr = "-";
     switch (saving) {
      case 0: svStr = "-"; break;
      case 1: svStr = "Saving"; break;
      default:
        svStr = "?";
    }


    String sz = fnStr+" "+blStr+" "+svStr;

    text(sz, 15, vvh+14);
  }


/**
 * Mixes two RGB colors channel by channel with weights amount and 15-amount, then divides by 16
 * via the shift; e.g. red 255 against 0 with amount 8 gives 2040>>4=127.
 */
public int lerpCol16(int c1, int c2, int amount) {
  int invAmount = blendLevelsMASK - amount; 
    int r = (((c1 & 0xff0000) >> 16) * amount + ((c2 & 0xff0000) >> 16) * invAmount)>>blendLevelsL2;
  int g = (((c1 & 0xff00) >> 8) * amount + ((c2 & 0xff00) >> 8) * invAmount)>>blendLevelsL2;
  int b  = (((c1 & 0xff) * amount + (c2 & 0xff) * invAmount)>>blendLevelsL2);
  return color(r, g, b);
}
   


    public static void main (String[] args) {
      // Launches the sketch by class name; Processing then calls setup once and draw each frame.
      PApplet.main(new String[] { "DelayVideo" });
    }
    


/**
 * Called from the constructor so the first draw waits for a captured frame and saving starts off.
 */
private final void initState() {
	newFrame = false;
	saving = 0;
	
}

public DelayVideo() {
	super();
	initState();
}
}
