/*
 * Draws a tile map and resolves collisions against it. The map is read from a byte array whose
 * first four bytes give the row and column counts as big-endian 16-bit numbers, followed by one
 * byte per cell in row-major order. A cell of 0 is empty, and a value n uses tile frame n - 1 of
 * the inherited sprite data, whose frame size sets the cell size. paint draws only the cells
 * inside the view, and resolveCollisions pushes a sprite out of overlapping tile boxes along the
 * shortest allowed direction.
 */
import javax.microedition.lcdui.Graphics;

public final class GridSprite extends Sprite {
    private final byte[] cells;
    private final int columns;
    private final int rows;

    public GridSprite(Object[] spriteData, byte[] gridData) {
        super(spriteData);
        if (gridData == null) {
            throw new IllegalArgumentException();
        }
        this.rows = (GameData.toUnsigned(gridData[0]) << 8) + GameData.toUnsigned(gridData[1]);
        this.columns = (GameData.toUnsigned(gridData[2]) << 8) + GameData.toUnsigned(gridData[3]);
        // For example, 2 rows by 3 columns need 2 * 3 + 4 = 10 bytes; any other length throws.
        int expectedLen = (this.rows * this.columns) + 4;
        if (expectedLen != gridData.length) {
            throw new RuntimeException("wrong size of gridData:\n\tsize=" + gridData.length + "\n\texpected size=" + expectedLen);
        }
        this.cells = gridData;
    }

    /**
     * Width and height are the tile size times the number of cells.
     */
    public final int getWidth() {
        return super.getWidth() * this.columns;
    }

    public final int getHeight() {
        return super.getHeight() * this.rows;
    }

    public final void paint(Graphics g, int x, int y) {
        GameCanvas canvas = GameCanvas.getInstance();
        int h = super.getHeight();
        int w = super.getWidth();
        // Starts at the first cell that reaches into the view. For example, x = -50, viewX = 0 and
        // 16-pixel tiles give col 3, drawn from px = -2.
        int col = x < canvas.viewX ? (canvas.viewX - x) / w : 0;
        int row = y < canvas.viewY ? (canvas.viewY - y) / h : 0;
        int startCol = col;
        int py = y + (row * h);
        while (py < canvas.viewHeight && row < this.rows) {
            col = startCol;
            int px = x + (col * w);
            while (px < canvas.viewWidth && col < this.columns) {
                int tile = this.cells[(row * this.columns) + col + 4];
                // Cell bytes are signed, so values 128 to 255 read as negative and are skipped
                // like 0.
                if (tile > 0) {
                    tile--;
                    int[] off = getOffset(tile);
                    g.drawImage(getImage(tile), px + off[0], py + off[1], 0);
                }
                px += w;
                col++;
            }
            py += h;
            row++;
        }
    }

    /**
     * Works in the sprite's fixed-point coordinates; the four limits bound where the box may be
     * pushed.
     */
    public final boolean resolveCollisions(Sprite sprite, int limitX1, int limitY1, int limitX2, int limitY2) {
        boolean found = false;
        int moveX = 0;
        int moveY = 0;
        int[] spriteBox = sprite.getBox(sprite.getFrame());
        int left = GameCanvas.pixelToFixed(spriteBox[0]) + sprite.x;
        int top = GameCanvas.pixelToFixed(spriteBox[1]) + sprite.y;
        int right = left + GameCanvas.pixelToFixed(spriteBox[2]);
        int bottom = top + GameCanvas.pixelToFixed(spriteBox[3]);
        int h = GameCanvas.pixelToFixed(super.getHeight());
        int w = GameCanvas.pixelToFixed(super.getWidth());
        // Visits only the cells under the sprite box, starting from the cell that contains its
        // top-left corner.
        int col = left > 0 ? left / w : 0;
        int row = top > 0 ? top / h : 0;
        int x = col * w;
        while (x < right && col < this.columns) {
            int row2 = row;
            for (int y = row * h; y < bottom && row2 < this.rows; y += h) {
                int tile = this.cells[(row2 * this.columns) + col + 4];
                if (tile > 0) {
                    int[] box = getBox(tile - 1);
                    if (box[2] > 0 && box[3] > 0) {
                        int cellx1 = x + GameCanvas.pixelToFixed(box[0]);
                        int celly1 = y + GameCanvas.pixelToFixed(box[1]);
                        int cellx2 = cellx1 + GameCanvas.pixelToFixed(box[2]);
                        int celly2 = celly1 + GameCanvas.pixelToFixed(box[3]);
                        if (overlaps(left, top, right, bottom, cellx1, celly1, cellx2, celly2)) {
                            found = true;
                            // push out along the shortest direction that stays within the limits
                            int dy1 = bottom > celly1 ? bottom - celly1 : celly1 - bottom;
                            if (top - dy1 < limitY1) {
                                dy1 = Integer.MAX_VALUE;
                            }
                            int dy2 = top > celly2 ? top - celly2 : celly2 - top;
                            if (bottom + dy2 > limitY2) {
                                dy2 = Integer.MAX_VALUE;
                            }
                            int dx1 = right > cellx1 ? right - cellx1 : cellx1 - right;
                            if (left - dx1 < limitX1) {
                                dx1 = Integer.MAX_VALUE;
                            }
                            int dx2 = left > cellx2 ? left - cellx2 : cellx2 - left;
                            if (right + dx2 > limitX2) {
                                dx2 = Integer.MAX_VALUE;
                            }
                            // The smallest allowed push wins, and the box moves at once, so later
                            // cells are tested against the moved box.
                            if (dy1 < dy2 && dy1 < dx1 && dy1 < dx2) {
                                top -= dy1;
                                bottom -= dy1;
                                moveY -= dy1;
                            } else if (dy2 < dx1 && dy2 < dx2) {
                                top += dy2;
                                bottom += dy2;
                                moveY += dy2;
                            } else if (dx2 < dx1) {
                                left += dx2;
                                right += dx2;
                                moveX += dx2;
                            } else if (dx1 < Integer.MAX_VALUE) {
                                left -= dx1;
                                right -= dx1;
                                moveX -= dx1;
                            }
                        }
                    }
                }
                row2++;
            }
            x += w;
            col++;
        }
        // Speed is zeroed only on the axes that moved.
        if (moveX != 0) {
            sprite.x += moveX;
            sprite.speedX = 0;
        }
        if (moveY != 0) {
            sprite.y += moveY;
            sprite.speedY = 0;
        }
        return found;
    }

    public final int getKind() {
        return 1;
    }
}
