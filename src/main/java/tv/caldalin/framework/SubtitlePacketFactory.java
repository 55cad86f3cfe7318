/*
 * Renders a list of player cues into one cropped ARGB image for native drawing. createPacket picks
 * the drawing area, turns each cue into a Piece whose rectangle comes from the cue's position,
 * line, size and anchors, unions those rectangles, then draws every piece onto a bitmap just that
 * size. The setters and createPacket share one lock, so a style, scale, spacing or bounds change
 * never lands inside a packet. Text size, padding and margins scale with the area's height.
 */
package tv.caldalin.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.CaptionStyleCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the player's cues with the caption style into one image over the subtitle bounds, which
 * goes to native as a SubtitlePacket. Without bounds the display size is used. Text cues are laid
 * out with the style's typeface and colours, the font scale and the letter spacing; bitmap cues
 * are scaled into their place. The image is cropped to what is drawn.
 */
class SubtitlePacketFactory {
  /** Text size at font scale 1, as a share of the bounds' height. */
  private static final float TEXT_SIZE_FRACTION = 0.05f;
  /** Space below cues that give no line, as a share of the bounds' height. */
  private static final float BOTTOM_MARGIN_FRACTION = 0.08f;

  private final Context context;
  private CaptionStyleCompat style;
  private float fontScale = 1.0f;
  /** In ems, as Paint.setLetterSpacing takes it. */
  private float letterSpacing;
  /**
   * Empty until setBounds; while empty, createPacket falls back to the display size.
   */
  private final Rect bounds = new Rect();

  /** A null style means CaptionStyleCompat.DEFAULT. */
  SubtitlePacketFactory(Context context, CaptionStyleCompat style) {
    this.context = context;
    this.style = style != null ? style : CaptionStyleCompat.DEFAULT;
  }

  synchronized void setCaptionStyle(CaptionStyleCompat style) {
    this.style = style;
  }

  synchronized void setFontScale(float fontScale) {
    this.fontScale = fontScale;
  }

  synchronized void setLetterSpacing(float letterSpacing) {
    this.letterSpacing = letterSpacing;
  }

  synchronized void setBounds(Rect bounds) {
    this.bounds.set(bounds);
  }

  /**
   * Returns the packet that shows the cues, the empty packet when none of them draws anything,
   * or null when there is no area to draw in.
   */
  synchronized SubtitlePacket createPacket(List<Cue> cues) {
    Rect area = new Rect(bounds);
    if (area.isEmpty() && context != null) {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      area.set(0, 0, metrics.widthPixels, metrics.heightPixels);
    }
    if (area.isEmpty()) {
      // Reached without bounds and without a context, or with a zero-sized display.
      return null;
    }

    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(style.typeface);
    // E.g. area height 1080 at font scale 1.5 gives 1080 * 0.05 * 1.5 = 81 px.
    paint.setTextSize(area.height() * TEXT_SIZE_FRACTION * fontScale);
    paint.setLetterSpacing(letterSpacing);
    List<Piece> pieces = new ArrayList<>();
    Rect ink = new Rect();
    for (Cue cue : cues) {
      Piece piece = cue.bitmap != null ? placeBitmap(cue, area) : placeText(cue, area, paint);
      if (piece != null) {
        pieces.add(piece);
        // union ignores an empty rect and an empty ink takes the first piece's rect, so ink ends
        // as the pieces' bounding box.
        ink.union(piece.rect);
      }
    }
    // intersect clips ink to the area and returns false when they do not meet, so pieces wholly
    // outside the area give the empty packet.
    if (ink.isEmpty() || !ink.intersect(area)) {
      return SubtitlePacket.createEmpty();
    }

    Bitmap image = Bitmap.createBitmap(ink.width(), ink.height(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(image);
    // Pieces keep area coordinates while the bitmap covers only the ink: with ink starting at
    // (400, 900), a piece at (400, 900) lands on pixel (0, 0).
    canvas.translate(-ink.left, -ink.top);
    for (Piece piece : pieces) {
      if (piece.bitmap != null) {
        canvas.drawBitmap(piece.bitmap, null, piece.rect, new Paint(Paint.FILTER_BITMAP_FLAG));
      } else {
        drawText(canvas, piece, paint);
      }
    }
    // Row by row with stride ink.width(), the layout SubtitlePacket describes; only the array
    // leaves, so the bitmap is recycled at once.
    int[] pixels = new int[ink.width() * ink.height()];
    image.getPixels(pixels, 0, ink.width(), 0, 0, ink.width(), ink.height());
    image.recycle();
    return new SubtitlePacket(ink.left, ink.top, ink.width(), ink.height(), pixels);
  }

  /** The share of a box's extent that lies before its anchor point. */
  private static float anchorShare(int anchor) {
    // START, unset and any other value give 0; e.g. position 0.5 with a MIDDLE anchor centres the
    // box on the midpoint.
    return anchor == Cue.ANCHOR_TYPE_END ? 1.0f : anchor == Cue.ANCHOR_TYPE_MIDDLE ? 0.5f : 0.0f;
  }

  private Piece placeBitmap(Cue cue, Rect area) {
    Bitmap bitmap = cue.bitmap;
    // E.g. size 0.5 on a 1920-wide area gives width 960, and a 400x100 bitmap without bitmapHeight
    // then gets height 240 to keep its shape.
    int width = cue.size != Cue.DIMEN_UNSET ? Math.round(area.width() * cue.size) : bitmap.getWidth();
    int height = cue.bitmapHeight != Cue.DIMEN_UNSET ? Math.round(area.height() * cue.bitmapHeight)
        : Math.round(width * (float) bitmap.getHeight() / bitmap.getWidth());
    float x = cue.position != Cue.DIMEN_UNSET
        ? area.left + area.width() * cue.position - anchorShare(cue.positionAnchor) * width
        : area.exactCenterX() - width / 2.0f;
    // Without a line the bottom margin applies: a 240-high bitmap on a 1080-high area starting at
    // 0 gets y = 1080 - 86.4 - 240 = 753.6.
    float y = cue.line != Cue.DIMEN_UNSET
        ? area.top + area.height() * cue.line - anchorShare(cue.lineAnchor) * height
        : area.bottom - area.height() * BOTTOM_MARGIN_FRACTION - height;
    Piece piece = new Piece(new Rect(Math.round(x), Math.round(y), Math.round(x) + width, Math.round(y) + height));
    piece.bitmap = bitmap;
    return piece;
  }

  /**
   * Lays the text out in a box: its width is the cue's size, or else the text's up to the room
   * the position leaves to its anchor; its place comes from the position and the line (a
   * fraction or a line number), and without a line it sits at the bottom. The box stays inside
   * the area.
   */
  private Piece placeText(Cue cue, Rect area, TextPaint paint) {
    if (TextUtils.isEmpty(cue.text)) {
      return null;
    }
    // A quarter of the text size, e.g. 81 px text gives 20 px.
    int padding = Math.round(paint.getTextSize() * 0.25f);
    float position = cue.position != Cue.DIMEN_UNSET ? cue.position : 0.5f;
    int positionAnchor = cue.positionAnchor != Cue.TYPE_UNSET ? cue.positionAnchor : Cue.ANCHOR_TYPE_MIDDLE;
    // Without a size the width is the room the anchor leaves inside the area: position 0.3 gives
    // 0.6 of the width with MIDDLE, 0.3 with END and 0.7 with START.
    float size = cue.size != Cue.DIMEN_UNSET ? cue.size
        : positionAnchor == Cue.ANCHOR_TYPE_MIDDLE ? 2 * Math.min(position, 1 - position)
        : positionAnchor == Cue.ANCHOR_TYPE_END ? position : 1 - position;
    // At least 1 px, so a layout still gets a positive width when the paddings take all the room.
    int textWidth = Math.max(1, Math.round(area.width() * size) - 2 * padding);
    StaticLayout layout = layOut(cue, paint, textWidth);
    if (cue.size == Cue.DIMEN_UNSET) {
      // Without a size the box fits the text, so the anchor holds the text itself. The line
      // breaker sums the advances itself and may find a line a hair wider than it measured (with
      // letter spacing above all): one pixel more keeps each line whole.
      float widest = 0;
      for (int i = 0; i < layout.getLineCount(); i++) {
        widest = Math.max(widest, layout.getLineWidth(i));
      }
      // Only ever narrows: a widest line of 612.4 px in a 1000 px text width becomes 614 px, and
      // the text is laid out again.
      if (Math.ceil(widest) + 1 < textWidth) {
        textWidth = (int) Math.ceil(widest) + 1;
        layout = layOut(cue, paint, textWidth);
      }
    }
    int boxWidth = textWidth + 2 * padding;
    int boxHeight = layout.getHeight() + 2 * padding;

    float x = area.left + area.width() * position - anchorShare(positionAnchor) * boxWidth;
    float y;
    if (cue.line == Cue.DIMEN_UNSET) {
      y = area.bottom - area.height() * BOTTOM_MARGIN_FRACTION - boxHeight;
    } else if (cue.lineType == Cue.LINE_TYPE_NUMBER) {
      // Line numbers count rows of this text from the top, negative ones from the bottom (-1 is
      // the last row).
      float rowHeight = (float) layout.getHeight() / layout.getLineCount();
      y = cue.line >= 0 ? area.top + cue.line * rowHeight : area.bottom + (cue.line + 1) * rowHeight - boxHeight;
    } else {
      y = area.top + area.height() * cue.line - anchorShare(cue.lineAnchor) * boxHeight;
    }
    // The far edges are clamped first and then the near ones, so a box larger than the area sticks
    // to its left or top.
    int left = Math.round(Math.max(area.left, Math.min(x, area.right - boxWidth)));
    int top = Math.round(Math.max(area.top, Math.min(y, area.bottom - boxHeight)));

    // The piece covers the lines as drawn, not the whole box.
    float textLeft = textWidth;
    float textRight = 0;
    for (int i = 0; i < layout.getLineCount(); i++) {
      textLeft = Math.min(textLeft, layout.getLineLeft(i));
      textRight = Math.max(textRight, layout.getLineRight(i));
    }
    // No line has any width, so there is nothing to draw.
    if (textRight <= textLeft) {
      return null;
    }
    // From the leftmost drawn line to the rightmost plus both paddings: each line with its padding
    // on either side, which is where drawText's line backgrounds reach.
    Piece piece = new Piece(new Rect(left + (int) textLeft, top,
        left + 2 * padding + (int) Math.ceil(textRight), top + boxHeight));
    piece.layout = layout;
    piece.textLeft = left + padding;
    piece.textTop = top + padding;
    piece.padding = padding;
    piece.windowColor = cue.windowColorSet ? cue.windowColor : style.windowColor;
    return piece;
  }

  private static StaticLayout layOut(Cue cue, TextPaint paint, int width) {
    return StaticLayout.Builder.obtain(cue.text, 0, cue.text.length(), paint, width)
        .setAlignment(cue.textAlignment != null ? cue.textAlignment : Layout.Alignment.ALIGN_CENTER)
        .build();
  }

  /** Window colour, line backgrounds, the edge the style asks for, then the text itself. */
  private void drawText(Canvas canvas, Piece piece, TextPaint paint) {
    Paint fill = new Paint();
    // Colours with zero alpha are skipped; the window fills the piece's rect, not the whole box.
    if (Color.alpha(piece.windowColor) != 0) {
      fill.setColor(piece.windowColor);
      canvas.drawRect(piece.rect, fill);
    }
    StaticLayout layout = piece.layout;
    canvas.save();
    canvas.translate(piece.textLeft, piece.textTop);
    if (Color.alpha(style.backgroundColor) != 0) {
      fill.setColor(style.backgroundColor);
      for (int i = 0; i < layout.getLineCount(); i++) {
        if (layout.getLineRight(i) > layout.getLineLeft(i)) {
          canvas.drawRect(layout.getLineLeft(i) - piece.padding, layout.getLineTop(i),
              layout.getLineRight(i) + piece.padding, layout.getLineBottom(i), fill);
        }
      }
    }

    // Edge thickness is a 15th of the text size: 54 px text gives 3.6 px.
    float edge = paint.getTextSize() / 15;
    // The paint is shared by all pieces of one packet, so fill and no shadow are restored before
    // each one.
    paint.setStyle(Paint.Style.FILL);
    paint.clearShadowLayer();
    if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_OUTLINE) {
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeWidth(edge * 1.5f);
      paint.setColor(style.edgeColor);
      // Outline first, fill on top, so only the outer half of the stroke shows around the glyphs.
      layout.draw(canvas);
      paint.setStyle(Paint.Style.FILL);
    } else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW) {
      // Drop shadow goes down and right by one edge with twice that blur; raised shifts up-left
      // and depressed down-right by half an edge.
      paint.setShadowLayer(edge * 2, edge, edge, style.edgeColor);
    } else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_RAISED) {
      paint.setShadowLayer(edge / 2, -edge / 2, -edge / 2, style.edgeColor);
    } else if (style.edgeType == CaptionStyleCompat.EDGE_TYPE_DEPRESSED) {
      paint.setShadowLayer(edge / 2, edge / 2, edge / 2, style.edgeColor);
    }
    paint.setColor(style.foregroundColor);
    layout.draw(canvas);
    canvas.restore();
  }

  /** One cue placed on screen: the rectangle it covers and the bitmap or text that fills it. */
  private static final class Piece {
    final Rect rect;
    Bitmap bitmap;
    StaticLayout layout;
    int textLeft;
    int textTop;
    int padding;
    int windowColor;

    Piece(Rect rect) {
      this.rect = rect;
    }
  }
}
