/*
 * A recyclable on-screen object that keeps its position and range in the coordinates of
 * PathFollower and mirrors them in pixels. Every move goes through onPosition or onMove, which
 * convert the raw position with Scale, push the pixel offset to the optional AnimatedSprite and
 * stamp drawState. init and applyStep recompute the pixel cell size from the range. handleHit
 * draws the sprite and then the parent ObjectLayer when the pixel box meets the clip, while
 * collidesWith tests the unconverted boxes. Orientation is an integer code from 0 to 7 that
 * mirrorTransform and rotateTransform map to other codes and that applyStep hands to the sprite
 * and the layer.
 */
package app.cache;

import app.engine.SpriteManager;
import platforms.Android.AnimatedSprite;
import platforms.Android.CanvasGraphics;
import platforms.render.Recyclable;

public final class GameObject extends PathFollower implements Recyclable {
   public AnimatedSprite animation;
   /**
    * Pixel size of the range, refreshed by updateCellSize. overlaps uses it together with pixelX
    * and pixelY.
    */
   private int cellWidth;
   private int cellHeight;
   private ObjectLayer parent;
   /**
    * Transform code last passed to applyStep; reset sets it back to 0.
    */
   private int stage;
   /**
    * True while handleHit has the object shifted by its rate, so onPosition skips computeRates.
    */
   boolean repositioning = false;
   private int pixelX = 0;
   private int pixelY = 0;
   private boolean enabled = true;
   /**
    * SpriteManager.version at the latest position change; reset sets it to 0.
    */
   public int drawState = 0;
   private int rotation = 0;

   public GameObject() {
      super(false);
   }

   public static final int mirrorTransform(int transform) {
      // Codes without a case, meaning 2 and anything outside 0 to 7, give the initial 0. Each
      // pair, such as 4 and 6, maps both ways, so mirroring twice returns any code from 0 to 7.
      short mirrored = 0;
      switch(transform) {
      case 0:
         mirrored = 2;
         break;
      case 1:
         mirrored = 3;
         break;
      case 3:
         mirrored = 1;
         break;
      case 4:
         mirrored = 6;
         break;
      case 5:
         mirrored = 7;
         break;
      case 6:
         mirrored = 4;
         break;
      case 7:
         mirrored = 5;
         break;
      }

      return mirrored;
   }

   // Applies a quarter-turn to the transform code once per step.
   public static final int rotateTransform(int transform, int steps) {
      // The cases form two four-step cycles, 0 to 5 to 3 to 6 and 1 to 4 to 2 to 7, so four steps
      // restore any code from 0 to 7; for example (0, 2) gives 3. A code outside 0 to 7 becomes 0
      // on the first step, and steps of 0 or less return the input unchanged.
      for(int step = 0; step < steps; ++step) {
         switch(transform) {
         case 0:
            transform = 5;
            break;
         case 1:
            transform = 4;
            break;
         case 2:
            transform = 7;
            break;
         case 3:
            transform = 6;
            break;
         case 4:
            transform = 2;
            break;
         case 5:
            transform = 3;
            break;
         case 6:
            transform = 0;
            break;
         case 7:
            transform = 1;
            break;
         default:
            transform = 0;
         }
      }

      return transform;
   }

   private void updateCellSize() {
      // Must run after every setRange, since overlaps reads these cached pixel sizes rather than
      // the range.
      this.cellWidth = Scale.toPixelsX(this.getRangeX(), true);
      this.cellHeight = Scale.toPixelsY(this.getRangeY(), true);
   }

   @Override
   protected void setDepth(int depth) {
      // Only forwards real changes, so the superclass work is skipped when the depth is
      // unchanged.
      if(depth != this.getDepth()) {
         super.setDepth(depth);
      }

   }

   @Override
   public final void onMove(int dx, int dy) {
      // Shifts the start position by the delta and refreshes the pixel position and sprite offset.
      // Unlike onPosition, it never calls computeRates.
      this.setStartX(this.getX() + dx);
      this.setStartY(this.getY() + dy);
      int x = Scale.toPixelsX(this.getRawX(), false);
      int y = Scale.toPixelsY(this.getRawY(), false);
      this.pixelX = x;
      this.pixelY = y;
      if(this.hasAnimation()) {
         this.animation.setOffset(x, y);
      }

      this.drawState = SpriteManager.version;
   }

   public void init(int width, int height, ObjectLayer layer, boolean resetState) {
      this.reset(resetState);
      this.parent = layer;
      this.setRange(width, height);
      // updateCellSize must follow setRange so the pixel size matches the new range.
      this.updateCellSize();
   }

   /**
    * Like the other init, but also attaches the sprite whose offset onPosition and onMove keep in
    * step.
    */
   public void init(AnimatedSprite sprite, int width, int height, ObjectLayer layer, boolean resetState) {
      this.reset(resetState);
      this.animation = sprite;
      this.parent = layer;
      this.setRange(width, height);
      this.updateCellSize();
   }

   public void handleHit(CanvasGraphics graphics) {
      // Draws nothing unless the pixel box meets the clip rectangle. The test uses the position
      // before any rate shift.
      if(this.overlaps(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())) {
         if(this.rateX != 0 || this.rateY != 0) {
            // Draw at the position offset by the current rate, then restore it.
            this.repositioning = true;
            int x = this.getX();
            int y = this.getY();
            this.onPosition(this.rateX + x, this.rateY + y);
            if(this.animation != null) {
               this.animation.draw(graphics);
            }

            if(this.parent != null) {
               this.parent.draw(graphics);
            }

            this.onPosition(x, y);
            this.repositioning = false;
         } else {
            if(this.animation != null) {
               this.animation.draw(graphics);
            }

            if(this.parent != null) {
               this.parent.draw(graphics);
            }
         }
      }

   }

   public final boolean overlaps(int clipX, int clipY, int clipWidth, int clipHeight) {
      // Edges are exclusive: a box at pixelX 10 with width 20 covers 10 to 29, so a clip starting
      // at x 30 does not overlap. A disabled object never overlaps.
      return this.isEnabled() && this.getPixelY() + this.getCellHeight() > clipY && this.getPixelY() < clipY + clipHeight && this.getPixelX() + this.getCellWidth() > clipX && this.getPixelX() < clipX + clipWidth;
   }

   public final boolean collidesWith(GameObject other) {
      // Uses the same exclusive-edge box test as overlaps, but on getX, getY and the ranges rather
      // than the pixel values. The result is false if either object is disabled.
      boolean collides = false;
      if(this.enabled && other.enabled) {
         int otherX = other.getX();
         int otherY = other.getY();
         int otherWidth = other.getRangeX();
         int otherHeight = other.getRangeY();
         int x = this.getX();
         int y = this.getY();
         int width = this.getRangeX();
         int height = this.getRangeY();
         if(y + height > otherY && y < otherY + otherHeight && x + width > otherX && x < otherX + otherWidth) {
            collides = true;
         }
      }

      return collides;
   }

   public final boolean collidesWithCheck(GameObject other, boolean pixelPrecise) {
      boolean collides = false;
      // With pixelPrecise, both objects need a sprite, otherwise the result is false even when the
      // boxes meet. The box test runs first, so the sprite comparison happens only for candidates.
      if(!pixelPrecise) {
         collides = this.collidesWith(other);
      } else if(this.enabled && other.enabled && this.animation != null && other.animation != null && this.collidesWith(other)) {
         collides = this.animation.collidesWith(other.animation);
      }

      return collides;
   }

   @Override
   public void reset() {
      // The inherited reset(false) runs first. The fields of this class then return to their
      // constructor defaults, so a recycled object starts from them.
      this.reset(false);
      this.parent = null;
      this.cellHeight = 0;
      this.cellWidth = 0;
      this.enabled = true;
      this.animation = null;
      this.pixelX = 0;
      this.pixelY = 0;
      this.stage = 0;
      this.drawState = 0;
      this.repositioning = false;
   }

   public final void applyStep(int transform) {
      if(this.hasAnimation()) {
         this.animation.setTransform(transform);
      }

      if(this.hasParent()) {
         this.parent.setOrientation(transform);
      }

      // Swap width and height when the new transform changes orientation.
      if(ObjectLayer.isTransformed(transform) != ObjectLayer.isTransformed(this.stage)) {
         this.setRange(this.getRangeY(), this.getRangeX());
         this.updateCellSize();
      }

      // stage is updated only after the comparison above, which needs the previous code.
      this.stage = transform;
   }

   @Override
   public final void onPosition(int x, int y) {
      // Compared before the start position is overwritten, so it tells whether this call actually
      // moves the object.
      boolean unchanged = x == this.getX() && y == this.getY();
      this.setStartX(x);
      this.setStartY(y);
      x = Scale.toPixelsX(this.getRawX(), false);
      y = Scale.toPixelsY(this.getRawY(), false);
      if(this.hasAnimation()) {
         this.animation.setOffset(x, y);
      }

      this.pixelX = x;
      this.pixelY = y;
      this.drawState = SpriteManager.version;
      // computeRates runs only for a real move outside handleHit's temporary shift. For example,
      // onPosition(5, 5) while already at (5, 5) still refreshes the pixels and drawState but not
      // the rates.
      if(!this.repositioning && !unchanged) {
         this.computeRates();
      }

   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   // Angle in u-degrees set by scripts; only the eight transforms of applyStep are drawn.
   public final void setRotation(int rotation) {
      this.rotation = rotation;
   }

   public final int getCellHeight() {
      return this.cellHeight;
   }

   public final int getCellWidth() {
      return this.cellWidth;
   }

   public final int getPixelX() {
      return this.pixelX;
   }

   public final int getPixelY() {
      return this.pixelY;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public int getStage() {
      return this.stage;
   }

   public final boolean hasAnimation() {
      return this.animation != null;
   }

   public final boolean hasParent() {
      return this.parent != null;
   }

   public void disposeAnimation() {
      // The sprite is disposed but the reference stays; reset clears it.
      if(this.animation != null) {
         this.animation.dispose();
      }

   }
}
