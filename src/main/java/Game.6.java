/*
 * Draws one frame of a pseudo-3D road onto the shared static Graphics. renderRoad first walks
 * eight road rows ahead of the camera segment. It adds up heading and slope from the per-segment
 * tables into world positions, clips each row against a near plane at depth 500, and projects it
 * to a screen x, an even y, a width and a scale, stored in the row arrays; slot 8 holds the far
 * end. It then repaints the scrolling background and sky when needed. Next it fills ground, walls
 * and 2-pixel road strips from near to far while tracking roadTop. Last it draws cars, part
 * shapes, wall blocks and sprites from far to near, so nearer items cover farther ones. All state
 * lives in static fields that the projection pass fills and the drawing passes read in the same
 * call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements Runnable
{
    /**
     * Target of every draw call in renderRoad, which uses it with no null check, so it must be set
     * before the first frame.
     */
    static Graphics graphics = null;
    private static byte[] dataBytes;
    /**
     * Forces the background and sky repaint even when rowClipWidth[8] is not positive.
     */
    private static boolean skyDirty;
    static int gameMode;
    private static boolean auxFlag;
    static int focalLength;
    private static int cameraAltitude;
    static int spriteScaleBias;
    static int cameraHeading;
    private static int baseSlope;
    private static int cameraSegment;
    private static int cameraDepth;
    private static int cameraX;
    private static int eyeHeight;
    /**
     * Screen row of the horizon: a point at height y with row scale s lands at centerY - (y * s >>
     * 12).
     */
    static int centerY;
    private static Image background;
    private static int backgroundScroll;
    private static int backgroundY;
    private static int skyColor;
    private static int backgroundColor;
    private static int groundColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[][] roadImages;
    private static int stripeColorEven;
    private static int stripeColorOdd;
    static int roadHalfWidth;
    static byte laneCount;
    /**
     * Pixel shift of one lane inside each road strip image; it is multiplied by the number of
     * lanes closed on the left to skip them.
     */
    private static short[] laneShift;
    static int segmentCount;
    static int[] segmentCurve;
    static int[] segmentSlope;
    /**
     * Per-segment lane bits: bits 2-3 count lanes closed on the left and bits 4-5 lanes closed on
     * the right.
     */
    static byte[] segmentLanes;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    private static int[] sideExtents;
    private static int[][] sideColors;
    private static byte[] sideFlags;
    private static int[] spriteHeights;
    static byte[] spriteTypes;
    static short[] spriteOffsets;
    /**
     * Per-segment object word: the top four bits pick the kind (0x1000 sprite, 0x2000 wall block,
     * 0x3000 part shape), bit 0x800 mirrors it, and the low 11 bits index its table; zero means no
     * object.
     */
    static short[] segmentObjects;
    /**
     * Per-segment roadside byte: top two bits equal to 01 turn walls on, bit 0x20 drops the
     * carried wall edges after this segment, and the low four bits pick the wall type.
     */
    static byte[] segmentSides;
    /**
     * Row arrays are indexed by road row, 0 nearest the camera; index 8 receives the far end of
     * row 7, so every row r can read r + 1.
     */
    static int[] rowSegment;
    static int[] rowX;
    static int[] rowZ;
    static int[] rowY;
    static int[] rowStepX;
    static int[] rowStepZ;
    static int[] rowStepY;
    static int[] rowHeading;
    /**
     * Projection scale in 12-bit fixed point, focalLength * 4096 / depth; zero marks a row that
     * lies wholly behind the near plane and must be skipped.
     */
    private static int[] rowScale;
    /**
     * Filled while the road is drawn: the lowest screen line allowed for each row, lowered to one
     * past the near edge of any row whose far edge projects below its near edge.
     */
    private static int[] rowClipBottom;
    private static int[] rowClipLeft;
    private static int[] rowClipWidth;
    private static short[] rowCarCount;
    private static RaceCar[][] rowCars;
    private static short[] rowSpriteCount;
    /**
     * Topmost scanline reached by road strips in the latest road pass; it starts at 140, rises as
     * farther rows draw, and bounds the background and ground fills from below.
     */
    private static int roadTop;
    /**
     * Near-edge projection of each row: left x, top y rounded up to even, and width in pixels of
     * the 128-pixel-wide view.
     */
    private static int[] screenX;
    private static int[] screenY;
    private static int[] screenWidth;
    private static int wallOffset;
    private static int wallFrontShade;
    private static int wallDarkShade;
    private static int wallLightShade;
    /**
     * Wall block colour, width and height, indexed by the low 11 bits of a 0x2000 object word.
     */
    private static int[] wallColors;
    private static short[] wallWidths;
    private static short[] wallHeights;
    static RaceCar player;
    static RaceCar cameraActor;

    /**
     * Projects the rows and then draws road, sky and objects in one call; the drawing passes
     * depend on the row arrays filled by the first loop, so that loop must run first.
     */
    private static void renderRoad() {
        int scratch = 0;
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segment = cameraSegment;
        int heading = cameraHeading;
        int slope = segmentSlope[segment] - baseSlope;
        // Camera position is negated so that every row coordinate below is relative to the eye.
        int worldX = -cameraX;
        int worldZ = -cameraDepth;
        int baseY = -cameraAltitude;
        // Height gained along the player's segment: segmentPos times the factor from the slope,
        // e.g. segmentPos 512 with a factor of 4096 gives 512.
        int lift = player.segmentPos * Util.sin(512 - (segmentSlope[player.segment] - baseSlope)) >> 12;
        if (player.segment != cameraSegment) {
            // When the player is in another segment, one full row length of 1024 units, scaled by
            // the camera segment's factor, is added as well.
            lift += Util.sin(512 - (segmentSlope[cameraSegment] - baseSlope)) << 10 >> 12;
        }
        int worldY = baseY - (lift + eyeHeight);
        int roadWidth = roadHalfWidth << 1;
        int row;
        // project the eight road rows ahead of the camera
        for (row = 0; row < 8; row++) {
            rowCarCount[row] = 0;
            rowSpriteCount[row] = 0;
            // Direction of this row scaled by 4096: x comes from the heading alone, depth from the
            // heading times the slope, and height from the slope alone.
            int stepX = -Util.sin(512 - heading);
            rowHeading[row] = heading;
            int stepZ = Util.sin(heading) * Util.sin(slope) >> 12;
            int stepY = Util.sin(512 - slope);
            rowSegment[row] = segment;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            rowStepX[row] = stepX;
            rowStepZ[row] = stepZ;
            rowStepY[row] = stepY;
            // The near point is the road's left edge, half a road width left of the centre line.
            int nearX = worldX - roadHalfWidth;
            int nearZ = worldZ;
            int nearY = worldY;
            // Each row advances by step * 1024 / 4096, so a full step of 4096 moves 1024 units and
            // a step of 2048 moves 512.
            worldX += stepX << 10 >> 12;
            worldZ += stepZ << 10 >> 12;
            worldY += stepY << 10 >> 12;
            endX = worldX - roadHalfWidth;
            endZ = worldZ;
            endY = worldY;
            // Cleared first, so a row whose far end stays behind the near plane keeps width and
            // scale 0, which every later pass tests to skip it.
            screenWidth[row] = 0;
            rowScale[row] = 0;
            if (endZ >= 500) {
                // clip the near end of the row against the near plane
                if (nearZ < 500) {
                    nearX = (endX - nearX) * (500 - nearZ) / (endZ - nearZ) + nearX;
                    nearY = (endY - nearY) * (500 - nearZ) / (endZ - nearZ) + nearY;
                    nearZ = 500;
                }
                // Example: focalLength 100 at depth 1000 gives scale 409, and x = -512 then lands
                // at 64 + (-209408 >> 12) = 64 - 52 = 12.
                int scale = (focalLength << 12) / nearZ;
                int projY = centerY - (nearY * scale >> 12);
                int projX = 64 + (nearX * scale >> 12);
                int projWidth = roadWidth * scale >> 12;
                // Rounds y up to an even line (37 becomes 38, 38 stays 38) because strips are
                // drawn two lines at a time from even rows.
                int evenY = projY + 1 & ~1;
                // Narrow rows are widened to 22 pixels around the same centre, e.g. width 10 moves
                // x left by (10 - 22) >> 1 = 6.
                if (projWidth < 22) {
                    projX += projWidth - 22 >> 1;
                    projWidth = 22;
                } else if (projWidth > 400) {
                    int excess = projWidth - 400;
                    projX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                    projWidth = 400;
                }
                screenX[row] = projX;
                screenY[row] = evenY;
                screenWidth[row] = projWidth;
                rowScale[row] = scale;
            }
            // Heading and slope for the next row come from the next segment, with the index
            // wrapping to 0, so curves accumulate row after row.
            segment++;
            if (segment >= segmentCount) {
                segment = 0;
            }
            heading += segmentCurve[segment];
            slope = segmentSlope[segment] - baseSlope;
        }
        // The far end of row 7 goes into slot 8 with no near-plane clip and no 400-pixel cap; it
        // is skipped only at depth 0 to avoid dividing by zero.
        if (endZ != 0) {
            int scale = (focalLength << 12) / endZ;
            int projY = centerY - (endY * scale >> 12);
            int projX = 64 + (endX * scale >> 12);
            int projWidth = roadWidth * scale >> 12;
            int evenY = projY + 1 & ~1;
            rowX[row] = worldX;
            rowZ[row] = worldZ;
            rowY[row] = worldY;
            if (projWidth < 22) {
                projX += projWidth - 22 >> 1;
                projWidth = 22;
            }
            screenX[row] = projX;
            screenY[row] = evenY;
            screenWidth[row] = projWidth;
            rowScale[row] = scale;
        } else {
            screenWidth[row] = 0;
        }
        if (rowClipWidth[8] > 0 || skyDirty) {
            int height = background.getHeight();
            int bottom;
            // The background image is cut off so that it never reaches below roadTop.
            if ((bottom = backgroundY + height) > roadTop) {
                height = roadTop - backgroundY;
                bottom = roadTop;
            }
            if (backgroundY > 20) {
                graphics.setColor(skyColor);
                graphics.fillRect(0, 20, 128, Math.min(backgroundY, roadTop) - 20);
            }
            graphics.setColor(backgroundColor);
            if (height > 0) {
                // the background scrolls horizontally and wraps around
                graphics.drawRegion(background, 0, 0, 128 - backgroundScroll, height, 0, backgroundScroll, backgroundY, 0);
                graphics.drawRegion(background, 128 - backgroundScroll, 0, backgroundScroll, height, 0, 0, backgroundY, 0);
            }
            // Ground colour fills any gap between the background's bottom and roadTop.
            if (bottom < roadTop) {
                graphics.setColor(groundColor);
                graphics.fillRect(0, bottom, 128, roadTop - bottom);
            }
        }
        // Mode 7 skips all road and object drawing and falls through to the flat fill at the end.
        if (gameMode != 7) {
            int spareCounter = 0;
            int spareIndex = 0;
            int spareOffset = 0;
            int spareWidth = 0;
            int spareHeight = 0;
            int spareX = 0;
            int spareY = 0;
            int spareColor = 0;
            // The lane closure of the previous row detects changes; leftEdge and rightEdge carry
            // each row's far wall edge into the next row as its near edge, so walls stay
            // continuous while edgesValid is 1.
            int prevClosedLeft = 0;
            int prevClosedRight = 0;
            int leftEdge = 0;
            int rightEdge = 0;
            int edgesValid = 0;
            int hasLeftWall = 0;
            int hasRightWall = 0;
            int seg = cameraSegment;
            // Reset every frame; rows drawn from near to far only paint above the line that nearer
            // rows reached.
            roadTop = 140;
            int clipBottom = 140;
            graphics.setColor(16711680);
            // draw the road rows from near to far
            for (int r = 0; r < 8; r++) {
                int leftDrawn = 0;
                int rightDrawn = 0;
                // Unprojected rows still advance seg, so seg stays matched to the row index.
                if (screenWidth[r] == 0) {
                    seg++;
                    if (seg >= segmentCount) {
                        seg = 0;
                    }
                } else {
                    rowClipBottom[r] = clipBottom;
                    rowClipLeft[r] = 0;
                    rowClipWidth[r] = 128;
                    int nearX = screenX[r];
                    int nearY = screenY[r];
                    int nearW = screenWidth[r];
                    // Reads row r + 1, which is slot 8 for the last row.
                    int farX = screenX[r + 1];
                    int farY = screenY[r + 1];
                    int farW = screenWidth[r + 1];
                    int closedLeft = segmentLanes[seg] >> 2 & 3;
                    int closedRight = segmentLanes[seg] >> 4 & 3;
                    int roadNearX;
                    int roadFarX;
                    int roadNearW;
                    int roadFarW;
                    // All lanes open uses the full span; all closed collapses it to zero width at
                    // the centre; otherwise lanes are cut per side, e.g. nearW 90, three lanes,
                    // one closed on the left gives x = nearX + 30 and width 60.
                    if (closedLeft <= 0 && closedRight <= 0) {
                        roadNearX = nearX;
                        roadFarX = farX;
                        roadNearW = nearW;
                        roadFarW = farW;
                    } else if (closedLeft + closedRight >= laneCount) {
                        roadNearX = nearX + (nearW >> 1);
                        roadFarX = farX + (farW >> 1);
                        roadNearW = 0;
                        roadFarW = 0;
                    } else {
                        int laneNearW = nearW / laneCount;
                        int laneFarW = farW / laneCount;
                        int cutNear = laneNearW * closedLeft;
                        int cutFar = laneFarW * closedLeft;
                        roadNearX = nearX + cutNear;
                        roadNearW = nearW - (cutNear + laneNearW * closedRight);
                        roadFarX = farX + cutFar;
                        roadFarW = farW - (cutFar + laneFarW * closedRight);
                    }
                    // A change in closure makes the road edges jump, so the carried wall edges are
                    // rebuilt from this row's near projection.
                    if (closedLeft != prevClosedLeft || closedRight != prevClosedRight) {
                        edgesValid = 0;
                    }
                    prevClosedLeft = closedLeft;
                    prevClosedRight = closedRight;
                    byte side = segmentSides[seg];
                    if (nearY >= 20 && farY <= 140) {
                        int depth;
                        int fog;
                        // Fog grows linearly past fogStart and reaches 256 at depth 8192, e.g.
                        // fogStart 4096 and depth 6144 give (2048 << 8) / 4096 = 128.
                        if ((depth = rowZ[r]) > fogStart) {
                            fog = (depth - fogStart << 8) / (8192 - fogStart);
                        } else {
                            fog = 0;
                        }
                        // When the far edge projects below the near edge the row is not drawn;
                        // only the bottom clip is lowered to one past its near edge.
                        if (nearY < farY) {
                            if (nearY < clipBottom) {
                                clipBottom = nearY + 1;
                            }
                            rowClipBottom[r] = clipBottom;
                        } else if (nearY >= farY) {
                            // Drawing starts at the near edge but never at or below the strip
                            // nearer rows already drew (roadTop - 2), nor below 138, the last
                            // 2-line strip in the 140-line band.
                            int line = nearY;
                            if (nearY >= roadTop) {
                                line = roadTop - 2;
                            } else if (line >= 140) {
                                line = 138;
                            }
                            if (farY < 20) {
                                farY = 20;
                            }
                            if (line >= farY && rowClipWidth[r] > 0) {
                                // Ground stripes alternate by segment parity and are mixed with
                                // fog through blendColor.
                                int stripeColor = (seg & 1) == 0 ? stripeColorEven : stripeColorOdd;
                                int groundShade = blendColor(groundColor, stripeColor, fog);
                                if ((side & 0xc0) == 64) {
                                    // roadside walls
                                    int sideType = side & 0xf;
                                    int rawWallColor = sideColors[sideType][seg & 1];
                                    int wallShade = blendColor(fogColor, rawWallColor, fog);
                                    int extent = sideExtents[sideType];
                                    int farScale = rowScale[r + 1];
                                    // When edges aren't carried, they start at this row's near
                                    // road edge pushed outward by the wall extent at this row's
                                    // scale.
                                    if (edgesValid == 0) {
                                        hasLeftWall = 0;
                                        hasRightWall = 0;
                                        byte wallSides = sideFlags[sideType];
                                        int nearExtent = extent * rowScale[r] >> 12;
                                        if ((wallSides & 1) != 0) {
                                            leftEdge = roadNearX - nearExtent;
                                            hasLeftWall = 1;
                                        }
                                        if ((wallSides & 2) != 0) {
                                            rightEdge = roadNearX + roadNearW + nearExtent;
                                            hasRightWall = 1;
                                        }
                                        edgesValid = 1;
                                    }
                                    int farExtent = extent * farScale >> 12;
                                    int leftLimit = 0;
                                    if (hasLeftWall != 0) {
                                        int prevEdge = leftEdge;
                                        int newEdge;
                                        // The far edge becomes the near edge for the next row.
                                        leftEdge = newEdge = roadFarX - farExtent;
                                        int wallFill = wallShade;
                                        int groundFill = groundShade;
                                        int minX = 0;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farInner = roadFarX + 4;
                                        int nearInner = roadNearX + 4;
                                        int edgeA = newEdge;
                                        int edgeB = prevEdge;
                                        int low;
                                        int high;
                                        // low is the smaller of the two edges, clamped to 0, and
                                        // high is the larger.
                                        if (edgeA > edgeB) {
                                            if (edgeB < 0) {
                                                edgeB = 0;
                                            }
                                            low = edgeB;
                                            high = edgeA;
                                        } else {
                                            if (edgeA < 0) {
                                                edgeA = 0;
                                            }
                                            low = edgeA;
                                            high = edgeB;
                                        }
                                        int inner;
                                        // inner lies 4 pixels inside the road's left edge at
                                        // whichever end is further right; ground fills from low to
                                        // inner only when inner passes the wall band, and the wall
                                        // fills from 0 to low.
                                        if ((inner = Math.max(nearInner, farInner)) > 0) {
                                            if (inner > high) {
                                                graphics.setColor(groundFill);
                                                graphics.fillRect(low, top, inner - low, bottom - top);
                                            }
                                            graphics.setColor(wallFill);
                                            if (low > 0) {
                                                graphics.fillRect(0, top, low, bottom - top);
                                            }
                                        }
                                        leftDrawn = 1;
                                        // leftLimit keeps the right-side ground fill from starting
                                        // left of the road's left edge.
                                        leftLimit = Math.max(roadNearX, roadFarX);
                                    }
                                    if (hasRightWall != 0) {
                                        int prevEdge = rightEdge;
                                        int newEdge;
                                        rightEdge = newEdge = roadFarX + roadFarW + farExtent;
                                        int wallFill = wallShade;
                                        int groundFill = groundShade;
                                        int minX = leftLimit;
                                        int top = farY;
                                        int bottom = nearY;
                                        int farInner = roadFarX + roadFarW - 4;
                                        int nearInner = roadNearX + roadNearW - 4;
                                        int edgeA = newEdge;
                                        int edgeB = prevEdge;
                                        int high;
                                        // edgeB ends as the smaller edge, while high is the larger
                                        // one capped at 128.
                                        if (edgeA < edgeB) {
                                            if (edgeB > 128) {
                                                edgeB = 128;
                                            }
                                            high = edgeB;
                                            edgeB = edgeA;
                                        } else {
                                            if (edgeA > 128) {
                                                edgeA = 128;
                                            }
                                            high = edgeA;
                                        }
                                        int inner;
                                        // Ground fills from inner, never left of leftLimit, up to
                                        // high when inner lies left of the wall band; the wall
                                        // fills from high to the right border.
                                        if ((inner = Math.min(nearInner, farInner)) < 128) {
                                            if (inner < edgeB) {
                                                graphics.setColor(groundFill);
                                                if (inner < minX) {
                                                    inner = minX;
                                                }
                                                graphics.fillRect(inner, top, high - inner, bottom - top);
                                            }
                                            graphics.setColor(wallFill);
                                            if (high < 128) {
                                                graphics.fillRect(high, top, 128 - high, bottom - top);
                                            }
                                        }
                                        rightDrawn = 1;
                                    }
                                }
                                // Without a left wall, plain ground fills from 0 to 4 pixels past
                                // the road's left edge; road strips drawn later paint over the
                                // overlap.
                                if (leftDrawn == 0) {
                                    int edge = Math.max(roadNearX, roadFarX) + 4;
                                    int fromX = 0;
                                    int width = Math.min(edge, 128);
                                    if (0 < width) {
                                        graphics.setColor(groundShade);
                                        graphics.fillRect(0, farY, width, nearY - farY);
                                    }
                                }
                                if (rightDrawn == 0) {
                                    int edge = Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4;
                                    int fromX = 0;
                                    int startX = Math.max(edge, 0);
                                    if (128 > startX) {
                                        graphics.setColor(groundShade);
                                        graphics.fillRect(startX, farY, 128 - startX, nearY - farY);
                                    }
                                }
                                // 16.16 fixed-point steps per scanline
                                int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                                int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                                int lineX = (nearX << 16) + (line - nearY) * stepX;
                                int lineW = (nearW << 16) + (line - nearY) * stepW;
                                // Doubled because each strip is two lines tall and the loop moves
                                // up two lines at a time.
                                int stepX2 = stepX << 1;
                                int stepW2 = stepW << 1;
                                // When every lane is closed no strips are drawn and the road top
                                // jumps to the far edge.
                                if (closedLeft + closedRight < laneCount) {
                                    Image[] images = roadImages[0];
                                    int trailWidth;
                                    // The trail starts at half of parameter 1 and shrinks by a
                                    // fifth of that on each strip.
                                    int trailStep = (trailWidth = Util.getParameter(1) >> 1) / 5;
                                    while (line >= farY) {
                                        int lineWidth;
                                        int fullWidth = lineWidth = lineW >> 16;
                                        lineWidth -= 22;
                                        // One strip image per 8 pixels of width above 22: widths
                                        // 22-29 use image 0 and width 38 uses image 2.
                                        int imageIndex = lineWidth >> 3;
                                        // Centres the image on the span, e.g. a 40-pixel image
                                        // over a 30-pixel span starts 5 pixels left of it.
                                        int imageX = (lineX >> 16) - (images[imageIndex].getWidth() - fullWidth >> 1);
                                        int srcX = laneShift[imageIndex] * closedLeft;
                                        int dstX;
                                        int overflow;
                                        // When the strip would start left of rowClipLeft, the
                                        // source start moves right by the same amount, so the
                                        // image stays aligned.
                                        if ((overflow = (dstX = imageX + srcX) - rowClipLeft[r]) < 0) {
                                            srcX -= overflow;
                                            dstX = rowClipLeft[r];
                                        }
                                        if (images[imageIndex].getWidth() > srcX) {
                                            graphics.drawRegion(images[imageIndex], srcX, 0, images[imageIndex].getWidth() - srcX, 2, 0, dstX,
                                                    line, 20);
                                        }
                                        if (gameMode == 1) {
                                            int absSegment;
                                            // Absolute segment of the drawn row: with 100 segments
                                            // and the player on lap 2 at segment 95, seg 3 gives
                                            // 203 and seg 97 gives 197.
                                            if (seg < player.segment) {
                                                absSegment = player.lap * segmentCount + seg;
                                            } else {
                                                absSegment = (player.lap - 1) * segmentCount + seg;
                                            }
                                            // Only segments from 0 up to the camera actor's own
                                            // absolute position get a trail.
                                            if (absSegment >= 0 && absSegment < (cameraActor.lap - 1) * segmentCount + cameraActor.segment) {
                                                int width;
                                                int trailPixels = Util.scale(((width = images[imageIndex].getWidth()) >> 3) * trailWidth);
                                                trailWidth -= trailStep;
                                                if (trailPixels > 0) {
                                                    // dstX - srcX always equals imageX, clipped or not,
                                                    // so the trail is centred on the image.
                                                    int trailX = dstX - srcX + (width >> 1) - (trailPixels >> 1);
                                                    int fastColor = 10164740;
                                                    int slowColor = 7667523;
                                                    int midColor = 16249105;
                                                    int absSpeed;
                                                    // The colour is chosen by the player's absolute
                                                    // speed: above 500, above 200, or otherwise.
                                                    if ((absSpeed = player.speed > 0 ? player.speed : -player.speed) > 500) {
                                                        graphics.setColor(fastColor);
                                                    } else if (absSpeed > 200) {
                                                        graphics.setColor(midColor);
                                                    } else {
                                                        graphics.setColor(slowColor);
                                                    }
                                                    graphics.fillRect(trailX, line, trailPixels, 2);
                                                }
                                            }
                                        }
                                        line -= 2;
                                        lineX -= stepX2;
                                        lineW -= stepW2;
                                    }
                                    // Records the top of the last strip drawn.
                                    roadTop = line + 2;
                                } else {
                                    roadTop = farY;
                                }
                            }
                        }
                    }
                    seg++;
                    if (seg >= segmentCount) {
                        seg = 0;
                    }
                    // Bit 0x20 drops the carried wall edges, so the next wall row starts fresh.
                    if ((side & 0x20) != 0) {
                        edgesValid = 0;
                    }
                }
            }
            // Slot 8 gets full-width clip values, which the next frame's sky test reads.
            rowClipLeft[8] = 0;
            rowClipWidth[8] = 128;
            // The camera actor is drawn only when its state is non-negative; the player is always
            // drawn.
            if (cameraActor.state >= 0) {
                drawCar(cameraActor);
            }
            drawCar(player);
            // draw roadside objects and cars from far to near
            for (int r = 7; r >= 0; r--) {
                int objSegment = rowSegment[r];
                int objX = rowX[r];
                int objZ = rowZ[r];
                int objY = rowY[r];
                int scale = rowScale[r];
                int fog;
                if (objZ > fogStart) {
                    fog = (objZ - fogStart << 8) / (8192 - fogStart);
                } else {
                    fog = 0;
                }
                int spareFlag = 0;
                short object;
                // Segments with no object, or depth at or below -500, draw nothing here.
                if ((object = segmentObjects[objSegment]) != 0 && objZ > -500) {
                    if ((object & 0xf000) == 12288 && r < 15) {
                        // shape built from colour, rectangle, triangle and line parts
                        int mirrored = (object & 0x800) != 0 ? 1 : 0;
                        int shape = object & 0x7ff;
                        int color = 0;
                        for (int p = 0; p < shapePartCounts[shape]; p++) {
                            short[] part;
                            if ((part = shapeParts[shape][p])[0] == 0) {
                                // A colour part packs bytes 1-3 as red, green and blue, e.g. 255,
                                // 128, 0 give 0xFF8000; fog mixes it through blendColor.
                                color = part[3] + (part[2] << 8) + (part[1] << 16);
                                if (fog != 0) {
                                    color = blendColor(fogColor, color, fog);
                                }
                            } else if (part[0] == 1) {
                                int right;
                                int left;
                                if (mirrored != 0) {
                                    // A box part gives an x offset, y offset, width and height
                                    // from the row origin; mirroring negates the x offset and
                                    // grows the box leftward.
                                    left = (right = -part[1] + objX) - part[3];
                                } else {
                                    right = (left = part[1] + objX) + part[3];
                                }
                                int bottomY;
                                int topY = (bottomY = part[2] + objY) + part[4];
                                int sx0 = 64 + (left * scale >> 12);
                                int sx1 = 64 + (right * scale >> 12);
                                int sy0 = centerY - (topY * scale >> 12);
                                int sy1 = centerY - (bottomY * scale >> 12);
                                graphics.setColor(color);
                                fillBox(sx0, sy0, sx1 - sx0, sy1 - sy0);
                            } else if (part[0] == 2) {
                                // Each vertex's packed y gives a row offset, taken as the value
                                // shifted right by 14 and added to r, and a height in its low 13
                                // bits, so one shape can span several rows.
                                int rowA = r + (part[2] >> 14);
                                int rowB = r + (part[4] >> 14);
                                int rowC = r + (part[6] >> 14);
                                // A triangle needs all three rows below 8 and projected.
                                if (rowA < 8 && rowB < 8 && rowC < 8) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    int scaleC = rowScale[rowC];
                                    if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                        int yA = (part[2] & 0x1fff) + rowY[rowA];
                                        int yB = (part[4] & 0x1fff) + rowY[rowB];
                                        int yC = (part[6] & 0x1fff) + rowY[rowC];
                                        int xA;
                                        int xB;
                                        int xC;
                                        if (mirrored != 0) {
                                            xA = -part[1] + rowX[rowA];
                                            xB = -part[3] + rowX[rowB];
                                            xC = -part[5] + rowX[rowC];
                                        } else {
                                            xA = part[1] + rowX[rowA];
                                            xB = part[3] + rowX[rowB];
                                            xC = part[5] + rowX[rowC];
                                        }
                                        int sxA = 64 + (xA * scaleA >> 12);
                                        int sxB = 64 + (xB * scaleB >> 12);
                                        int sxC = 64 + (xC * scaleC >> 12);
                                        int syA = centerY - (yA * scaleA >> 12);
                                        int syB = centerY - (yB * scaleB >> 12);
                                        int syC = centerY - (yC * scaleC >> 12);
                                        graphics.setColor(color);
                                        fillTriangle(sxA, syA, sxB, syB, sxC, syC);
                                    }
                                }
                            } else if (part[0] == 3) {
                                int rowA = r + (part[2] >> 14);
                                int rowB = r + (part[4] >> 14);
                                // A line may also use slot 8, the far end of the last row.
                                if (rowA <= 8 && rowB <= 8) {
                                    int scaleA = rowScale[rowA];
                                    int scaleB = rowScale[rowB];
                                    if (scaleA != 0 && scaleB != 0) {
                                        int yA = (part[2] & 0x1fff) + rowY[rowA];
                                        int yB = (part[4] & 0x1fff) + rowY[rowB];
                                        int xA;
                                        int xB;
                                        if (mirrored != 0) {
                                            xA = -part[1] + rowX[rowA];
                                            xB = -part[3] + rowX[rowB];
                                        } else {
                                            xA = part[1] + rowX[rowA];
                                            xB = part[3] + rowX[rowB];
                                        }
                                        int sxA = 64 + (xA * scaleA >> 12);
                                        int sxB = 64 + (xB * scaleB >> 12);
                                        int syA = centerY - (yA * scaleA >> 12);
                                        int syB = centerY - (yB * scaleB >> 12);
                                        graphics.setColor(color);
                                        graphics.drawLine(sxA, syA, sxB, syB);
                                    }
                                }
                            }
                        }
                    }
                    if ((object & 0xf000) == 8192) {
                        // wall block: front face plus one shaded side toward the road
                        if (r >= 7) {
                            continue;
                        }
                        int mirrored = (object & 0x800) != 0 ? 1 : 0;
                        int wall = object & 0x7ff;
                        // Example: half width 1000, offset 200 and width 300 give x 1200 to 1500,
                        // and mirrored -1500 to -1200.
                        int innerX = roadHalfWidth + wallOffset;
                        short wallWidth = wallWidths[wall];
                        if (mirrored != 0) {
                            innerX = -innerX - wallWidth;
                        }
                        int outerX = innerX + wallWidth;
                        int sx0 = 64 + ((objX + innerX) * scale >> 12);
                        int sx1 = 64 + ((objX + outerX) * scale >> 12);
                        int syTop = centerY - ((objY + wallHeights[wall]) * scale >> 12);
                        int syBottom = centerY - (objY * scale >> 12);
                        int nextScale = rowScale[r + 1];
                        int nextY = rowY[r + 1];
                        int nextTop = centerY - ((nextY + wallHeights[wall]) * nextScale >> 12);
                        int nextBottom = centerY - (nextY * nextScale >> 12);
                        int frontColor = blendColor(wallColors[wall], 0, wallFrontShade);
                        if (fog != 0) {
                            frontColor = blendColor(fogColor, frontColor, fog);
                        }
                        graphics.setColor(frontColor);
                        fillBox(sx0, syTop, sx1 - sx0, syBottom - syTop);
                        int nextOuter = 64 + ((rowX[r + 1] + outerX) * nextScale >> 12);
                        int nextInner = 64 + ((rowX[r + 1] + innerX) * nextScale >> 12);
                        // When the next row's outer edge projects right of this front face, the
                        // outer side is filled with the light shade; otherwise the inner side
                        // toward the road gets the dark shade.
                        if (nextOuter > sx1) {
                            int sideColor = blendColor(wallColors[wall], 16777215, wallLightShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            graphics.setColor(sideColor);
                            fillTriangle(sx1, syTop, nextOuter, nextTop, sx1, syBottom);
                            fillTriangle(nextOuter, nextTop, sx1, syBottom, nextOuter, nextBottom);
                        } else {
                            int sideColor = blendColor(wallColors[wall], 0, wallDarkShade);
                            if (fog != 0) {
                                sideColor = blendColor(fogColor, sideColor, fog);
                            }
                            graphics.setColor(sideColor);
                            fillTriangle(nextInner, nextTop, sx0, syTop, nextInner, nextBottom);
                            fillTriangle(sx0, syTop, nextInner, nextBottom, sx0, syBottom);
                        }
                    }
                    if ((object & 0xf000) == 4096 && objZ > 500) {
                        // scaled roadside sprite
                        int facingRight = (object & 0x800) == 0 ? 1 : 0;
                        int sprite = object & 0x7ff;
                        short offset = spriteOffsets[sprite];
                        int type = spriteTypes[sprite] & 0xff;
                        int sx = offset + objX;
                        int sy = spriteHeights[type] + objY;
                        // Scale is (640 + bias) * 4096 / depth capped at 4096, e.g. bias 0 at
                        // depth 1280 gives 2048; x is pushed 10 pixels away from the centre line.
                        drawSprite(type + 6, Math.min(4096, (640 + spriteScaleBias << 12) / objZ),
                                64 + (sx * scale >> 12) + (sx < 0 ? -10 : 10), centerY - (sy * scale >> 12),
                                facingRight != 0 ? 1 : 0);
                    }
                }
                if (r <= 12) {
                    RaceCar[] cars = rowCars[r];
                    short count = rowCarCount[r];
                    // Counts were zeroed in the projection loop, so only cars added after that
                    // reset are drawn.
                    for (int k = 0; k < count; k++) {
                        cars[k].draw();
                    }
                }
            }
            // The return keeps the mode-7 fill below from running after a normal frame.
            return;
        }
        graphics.setColor(4809335);
        graphics.fillRect(0, roadTop, 128, 140 - roadTop);
    }
}
