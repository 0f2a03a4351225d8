/*
 * Stand-in for the camera of the Processing video library: these machines
 * have no camera and no GStreamer 0.10. It plays the image files of the
 * folder named by the system property capture.dir (sorted by name, looped),
 * fps frames a second, handing each to the sketch's captureEvent(Capture).
 */
package processing.video;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {

  int fps;
  PImage frame;  // newest frame, at width x height, taken into pixels by read()

  public Capture(PApplet parent, int width, int height, int fps) {
    super(width, height);
    this.parent = parent;
    this.fps = fps;
  }

  public void start() {
    String dir = System.getProperty("capture.dir");
    File[] files = dir == null ? null : new File(dir).listFiles();
    final List<PImage> frames = new ArrayList<PImage>();
    if (files != null) {
      Arrays.sort(files);
      for (File file : files) {
        PImage image = parent.loadImage(file.getAbsolutePath());
        if (image == null) continue;
        if (image.width != width || image.height != height) image.resize(width, height);
        frames.add(image);
      }
    }
    if (frames.isEmpty()) {
      System.err.println("Capture: no image files in capture.dir (" + dir + "), so no frames");
      return;
    }
    Thread thread = new Thread(() -> {
      try {
        Method event = parent.getClass().getMethod("captureEvent", Capture.class);
        for (int i = 0; ; i = (i + 1) % frames.size()) {
          Thread.sleep(1000 / fps);
          frame = frames.get(i);
          event.invoke(parent, this);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }, "Capture");
    thread.setDaemon(true);
    thread.start();
  }

  public void read() {
    if (frame != null) System.arraycopy(frame.pixels, 0, pixels, 0, pixels.length);
  }
}
