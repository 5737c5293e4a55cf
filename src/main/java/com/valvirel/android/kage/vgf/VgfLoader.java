/*
 * Turns a raw resource holding a VGF stream into a recorded Picture, or reads only its design
 * size. The stream is a length-delimited protobuf Header followed by length-delimited Commands.
 * loadResource sizes the Picture's recording canvas from the header, hands that canvas to a
 * VgfRenderer, and feeds it commands until the stream ends. Both resource readers wrap any failure
 * in a RuntimeException. The static helpers build a loader from the GameController singleton's
 * context resources.
 */
package com.valvirel.android.kage.vgf;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.RectF;

import com.valvirel.android.kage.GameController;
import com.valvirel.vgf.VGFProtobuf;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class VgfLoader {

  private Resources resources;

  public VgfLoader() {
  }

  public VgfLoader(Resources resources) {
    this.resources = resources;
  }

  public static Picture loadVgfResource(int resId) {
    return new VgfLoader(GameController.getInstance().getContext().getResources())
        .loadResource(resId);
  }

  /**
   * Needs a loader built with Resources. The raw stream is closed in finally whether parsing
   * succeeds or throws, and any close error is ignored.
   */
  public Picture loadResource(int resId) {
    InputStream in = resources.openRawResource(resId);
    BufferedInputStream bufferedIs = new BufferedInputStream(in);
    try {
      return loadResource(bufferedIs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  private Picture loadResource(InputStream in) throws Exception {
    // Parse the header
    VGFProtobuf.Header header = VGFProtobuf.Header.parseDelimitedFrom(in);
    // parseDelimitedFrom returns null when the stream is already at its end, so an empty resource
    // fails here.
    if (header == null) throw new RuntimeException("Header not found");
    // The recording size is the design size rounded to whole pixels, e.g. 99.5 by 40.2 gives 100
    // by 40.
    int width = Math.round(header.getDesignWidth());
    int height = Math.round(header.getDesignHeight());

    // Convert vgf commands to picture
    Picture picture = new Picture();
    Canvas canvas = picture.beginRecording(width, height);
    VgfRenderer vgfRenderer = new VgfRenderer();
    vgfRenderer.start(canvas);
    VGFProtobuf.Command vgfCommand = null;
    // Commands are read until parseDelimitedFrom returns null at the end of the stream.
    while ( (vgfCommand = VGFProtobuf.Command.parseDelimitedFrom(in)) != null) {
      vgfRenderer.renderCommand(vgfCommand);
    }
    vgfRenderer.end();
    picture.endRecording();
    return picture;
  }

  public static RectF loadVgfDesignDimensions(int resId) {
    return new VgfLoader(GameController.getInstance().getContext().getResources())
        .loadDesignDimensions(resId);
  }

  private RectF loadDesignDimensions(int resId) {
    InputStream in = resources.openRawResource(resId);
    BufferedInputStream bufferedIs = new BufferedInputStream(in);
    try {
      return loadDesignDimensions(bufferedIs);
    } catch (Exception e) {
      throw new RuntimeException(e);
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Reads only the header, so the rectangle keeps the unrounded float design size anchored at the
   * origin.
   */
  private RectF loadDesignDimensions(InputStream in) throws Exception {
    // Parse the header
    VGFProtobuf.Header header = VGFProtobuf.Header.parseDelimitedFrom(in);
    if (header == null) throw new RuntimeException("Header not found");
    return new RectF(0, 0, header.getDesignWidth(), header.getDesignHeight());
  }
}
