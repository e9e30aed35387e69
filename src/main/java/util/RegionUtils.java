/*
 * Finds and reshapes the non-white region of an 8-bit grayscale Bitmap stored one byte per pixel,
 * where (byte) 0xff is white. Each public method copies the pixels out through getPixels into a
 * byte array and works on that array. The filters build a second array and write it back through
 * setPixels, so each call replaces the bitmap's contents in one step. getBounds only reads, and
 * gives the smallest rectangle around every non-white pixel. closing takes the minimum of each
 * pixel and its four neighbours, opening takes the maximum and whitens the border, and blur2
 * averages with 1-2-1 weights across and then down.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * 区域判定工具类
 */
public class RegionUtils {

  /**
   * Copies the whole pixel store, rowBytes times height bytes, into a new heap buffer and returns
   * its backing array. Callers index it as x + y * width, which matches only when each row is
   * exactly width bytes, as with one-byte-per-pixel rows without padding.
   */
  private static byte[] getPixels(Bitmap bitmap) {
    ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
    bitmap.copyPixelsToBuffer(buf);
    return buf.array();
  }

  /**
   * The wrapped buffer starts at position 0, so the bitmap is filled from the first byte of
   * arr_pixels; the array must hold at least the bitmap's byte count.
   */
  private static void setPixels(Bitmap bitmap, byte[] arr_pixels) {
    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(arr_pixels));
  }

  /**
   * 取得指定的一或多块区域中最小的外矩形
   * 
   * @param bitmap
   *            8位灰阶图片. 指定的区域在图片上为非白色、其它则为白色
   * @param rect
   *            用来保存区域外矩形的4个坐标
   * @return 如果图片上存在指定的区域而且外矩形与rect结构存在、则getBounds()返回true
   *         rect结构中的坐标信息即为区域的外矩形 否则返回false，rect结构的值不变
   */
  public static boolean getBounds(Bitmap bitmap, Rect rect) throws Exception {
    // 判断指定的bitmap与rect是否存在
    if (bitmap == null || rect == null)
      return false;
    int width = bitmap.getWidth();// 取得bitmap的宽度
    int height = bitmap.getHeight();// 取得bitmap的高度
    int top = -1;// 区域最上的Y坐标
    int bottom = -1;// 区域最下的Y坐标
    int left = -1; // 区域最左的X坐标
    int right = -1; // 区域最右的X坐标
    try {
      byte[] pixels = getPixels(bitmap);// 取得图片的灰阶值
      // The scan is row-major, so the first non-white index gives the top row by integer division:
      // with width 4, a first hit at index 9 gives top = 9 / 4 = 2.
      int len = width * height;
      // 找出top值，即区域最上的Y坐标
      for (int i = 0; i < len; i++) {
        // Java bytes are signed, so white is matched as (byte) 0xff, which is -1; every other
        // value counts as part of the region.
        if (pixels[i] != (byte) 0xff) { // 如果发现非白色的点，知道第一个非白色像素的y坐标为top
          top = i / width;
          break;
        }
      }
      // 如果找不到非白色像素，即区域不存在，则返回false
      if (top < 0)
        return false;
      // 找出bottom值，即区域最下的Y坐标
      for (int i = len - 1; i >= 0; i--) {
        if (pixels[i] != (byte) 0xff) {// 如果发现非白色的点，知道第一个非白色像素的y坐标为bottom
          bottom = i / width;
          break;
        }
      }
      // 如果找不到非白色像素，即区域不存在，则返回false
      if (bottom < top) {
        return false;
      }
      // 找出left值，即区域最左的X坐标
      for (int x = 0; x < width; x++) {
        // Columns are checked only between top and bottom, which hold every non-white pixel, and
        // row top has at least one, so both the left and right searches always find a column.
        boolean found = false;
        // 检查第x列是否有非白色的像素
        for (int y = top; y <= bottom; y++) {
          if (pixels[x + y * width] != (byte) 0xff) {
            // 如果发现非白色的点，知道第一个非白色像素的x坐标为left
            left = x;
            found = true;
            break;
          }
        }
        // 如果找到了，则不继续搜索
        if (found)
          break;
      }
      // 找出right值，即区域最右的X坐标
      for (int x = width - 1; x >= 0; x--) {
        boolean found = false;
        // 检查第x列是否有非白色的像素
        for (int y = top; y <= bottom; y++) {
          if (pixels[x + y * width] != (byte) 0xff) {
            // 如果发现非白色的点，知道第一个非白色像素的x坐标为right
            right = x;
            // right and bottom are inclusive here, and rect gets right + 1 and bottom + 1: a
            // region spanning columns 1 to 2 ends with rect.right = 3, because Rect treats right
            // and bottom as exclusive.
            found = true;
            break;
          }
        }
        // 如果找到了，则不继续搜索
        if (found)
          break;
      }
      // 保存取得的边界信息到rect中
      rect.set(left, top, right + 1, bottom + 1);
      // 操作完成，返回true
      return true;
    } catch (OutOfMemoryError e) {
      // Running out of memory for the pixel copy reaches the caller as an Exception with no
      // message, and rect keeps its old values.
      throw new Exception();
    }
  }

  /**
   * 二值(灰阶)图片的闭合操作(Closing)，每个像素取其与上下左右相邻像素中灰阶值最小的那个
   * 
   * @param bitmap
   *            8位灰阶图片，指定的区域在图片上为非白色、其它则为白色。
   * @return 如果图片存在且处理成功、则返回true、否则返回false
   */
  public static boolean closing(Bitmap bitmap) throws Exception {
    // 判断图片是否存在
    if (bitmap == null || bitmap.isRecycled())
      return false;
    try {

      byte[] pixels = getPixels(bitmap);
      // Results go to a separate array so every comparison reads original neighbours; writing in
      // place would let an already-darkened pixel spread further along the scan.
      byte[] rgba = new byte[pixels.length];

      int width = bitmap.getWidth();// 图片的宽度
      int height = bitmap.getHeight();// 图片的高度
      int h2 = height - 1;// 最下一行的y坐标
      int w2 = width - 1;// 最右一列的x坐标

      // 处理图片的最上、最下两行
      for (int x = 0; x < width; x++) {
        // 判断图片的最上方一行中的第x个像素
        byte c = pixels[x];// 取得第x个像素的灰阶值
        // Masking with 0xFF compares bytes as 0 to 255, without which white (-1 signed) would rank
        // darkest. Clamped indices make a missing neighbour fall back to the pixel itself, so at x
        // = 0 the left comparison changes nothing.
        if ((pixels[Math.max(0, x - 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.max(0, x - 1)];
        }// 与灰阶板中第x个像素点左边的那个像素点比较，保存灰阶值最小的那个点
        if ((pixels[Math.min(w2, x + 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.min(w2, x + 1)];
        }// 与灰阶板中第x个像素点右边的那个像素点比较，保存灰阶值最小的那个点
        // Math.min(h2, 1) keeps a one-row image on row 0, where the pixel is compared with itself.
        if ((pixels[Math.min(h2, 1) * width + x] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.min(h2, 1) * width + x];
        }// 与灰阶板第二行中第x个的点比较，保存灰阶值最小的那个点
        rgba[x] = c;
        // 判断图片的最下方第x列的像素灰阶值
        c = pixels[h2 * width + x];// 取得第x个像素点的灰阶值
        if ((pixels[Math.max(h2 - 1, 0) * width + x] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.max(h2 - 1, 0) * width + x];
        }// 与倒数第二行中第x个像素点的灰阶值比较，保存灰阶值最小的那个点
        if ((pixels[h2 * width + Math.max(0, x - 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[h2 * width + Math.max(0, x - 1)];
        }// 与灰阶板该行中第x个像素点左边的那个像素点比较，保存灰阶值最小的那个点
        if ((pixels[h2 * width + Math.min(w2, x + 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[h2 * width + Math.min(w2, x + 1)];
        }// 与灰阶板中第x个像素点右边的那个像素点比较，保存灰阶值最小的那个点
        rgba[h2 * width + x] = c;
      }
      // 处理图片的最左、最右两列
      for (int y = 0; y < height; y++) {
        // 判断图片最左一列中的第y个像素点的灰阶值
        byte c = pixels[y * width];// 取得第y个像素点的灰阶值
        // The four corners are computed again here from the same three neighbours as in the row
        // loop, so the second write stores the same value.
        if ((pixels[Math.max(0, y - 1) * width] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.max(0, y - 1) * width];
        }// 与灰色板中第y个像素点上边的那个像素点比较，保存灰阶值最小的那个点
        if ((pixels[Math.min(h2, y + 1) * width] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.min(h2, y + 1) * width];
        }// 与灰色板中第y个像素点下边的那个像素点比较，保存灰阶值最小的那个点
        if ((pixels[y * width + Math.min(w2, 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[y * width + Math.min(w2, 1)];
        }// 与灰色板第y行中右边一个像素比较，保存灰阶值最小的那个点
        rgba[y * width] = c;
        // 判断图片最右一列中的第y行的像素点的灰阶值
        c = pixels[y * width + w2];// 取得第y个像素点的灰阶值
        if ((pixels[Math.max(0, y - 1) * width + w2] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.max(0, y - 1) * width + w2];
        }// 与灰色板中第y个像素点上边的那个像素点比较，保存灰阶值最小的那个点
        if ((pixels[y * width + Math.max(0, w2 - 1)] & 0xFF) < (c & 0xFF)) {
          c = pixels[y * width + Math.max(0, w2 - 1)];
        }// 与灰色板第y行中左边一个像素比较，保存灰阶值最小的那个点
        if ((pixels[Math.min(h2, y + 1) * width + w2] & 0xFF) < (c & 0xFF)) {
          c = pixels[Math.min(h2, y + 1) * width + w2];
        }// 与灰色板中第y个像素点下边的那个像素点比较，保存灰阶值最小的那个点
        rgba[y * width + w2] = c;
      }
      // 处理图片中的任意一个像素(不包含两端的像素)
      for (int y = 1; y < height - 1; y++) {
        // Interior pixels take the minimum of themselves and their four direct neighbours, so dark
        // areas grow by one pixel: a white pixel beside a 0 becomes 0.
        for (int x = 1; x < width - 1; x++) {
          // 因为图片的最左、最右，最上，最下列的像素已处理，所以应从坐标为(1,1)
          // 的像素开始处理
          byte c = pixels[x + y * width];// 取得第y行、第x列的一个像素点的灰阶值
          if ((pixels[x + (y - 1) * width] & 0xFF) < (c & 0xFF)) {
            c = pixels[x + (y - 1) * width];
          }// 与灰色板中第y行、第x列的一个像素点上边的那个像素点比较，保存灰阶值最小的那个点
          if ((pixels[x - 1 + y * width] & 0xFF) < (c & 0xFF)) {
            c = pixels[x - 1 + y * width];
          }// 与灰色板中第y行，第x列的左边的一个像素点比较，
          if ((pixels[x + 1 + y * width] & 0xFF) < (c & 0xFF)) {
            c = pixels[x + 1 + y * width];
          }// 与灰色板中第y行，第x列的右边的一个像素点比较，
          if ((pixels[x + (y + 1) * width] & 0xFF) < (c & 0xFF)) {
            c = pixels[x + (y + 1) * width];
          }// 与灰色板中第y行，第x列的下边的一个像素点比较，
          rgba[x + y * width] = c;// 保存该点的最终比较结果
        }
      }
      setPixels(bitmap, rgba);
      return true;
    } catch (OutOfMemoryError e) {
      throw new Exception();
    }
  }

  /**
   * 二值(灰阶)图片的开合操作(Opening)，内部像素取其与上下左右相邻像素中灰阶值最大的那个，四周边缘置为白色
   * 
   * @param bitmap
   *            8位灰阶图片，指定的区域在图片上为非白色、其它则为白色。
   * @return 如果图片存在且处理成功、则返回true、否则返回false
   */
  public static boolean opening(Bitmap bitmap) throws Exception {
    // 判断图片是否存在
    if (bitmap == null || bitmap.isRecycled())
      return false;
    try {
      byte[] pixels = getPixels(bitmap);
      // rgba starts all zero, but every pixel the interior loops skip is set to white below, so
      // none keeps that zero.
      byte[] rgba = new byte[pixels.length];

      int width = bitmap.getWidth();// 图片的宽度
      int height = bitmap.getHeight();// 图片的高度
      int h2 = height - 1;// 最下一行的y坐标
      int w2 = width - 1;// 最右一列的x坐标

      // 处理图片中的任意一个像素(不处理两端的像素)
      for (int y = 1; y < height - 1; y++) {
        for (int x = 1; x < width - 1; x++) {
          byte c = pixels[x + y * width];// 取得坐标为(x,y)的像素点的灰阶值
          // Taking the maximum means a pixel stays non-white only if it and all four neighbours
          // are non-white, so single specks and one-pixel-wide strokes turn white.
          if ((pixels[x + (y - 1) * width] & 0xFF) > (c & 0xFF)) {
            c = pixels[x + (y - 1) * width];
          }// 与坐标为(x,y-1)像素点的灰阶值进行比较，保存值最大的那个
          if ((pixels[x - 1 + y * width] & 0xFF) > (c & 0xFF)) {
            c = pixels[x - 1 + y * width];
          }// 与坐标为(x-1,y)像素点的灰阶值进行比较，保存值最大的那个
          if ((pixels[x + 1 + y * width] & 0xFF) > (c & 0xFF)) {
            c = pixels[x + 1 + y * width];
          }// 与坐标为(x+1,y)像素点的灰阶值进行比较，保存值最大的那个
          if ((pixels[x + (y + 1) * width] & 0xFF) > (c & 0xFF)) {
            c = pixels[x + (y + 1) * width];
          }// 与坐标为(x,y+1)像素点的灰阶值进行比较，保存值最大的那个
          rgba[x + y * width] = c;
        }
      }
      // 处理图片最上、最下、最左、最右边的像素点
      for (int x = 0; x < width; x++) {
        // When width or height is 2 or less the interior loops do not run and these border loops
        // reach every pixel, making the whole image white.
        rgba[x] = (byte) 0xff;
        rgba[h2 * width + x] = (byte) 0xff;
      }
      for (int y = 0; y < height; y++) {
        rgba[y * width] = (byte) 0xff;
        rgba[y * width + w2] = (byte) 0xff;
      }
      setPixels(bitmap, rgba);
      return true;
    } catch (OutOfMemoryError e) {
      throw new Exception();
    }
  }

  /**
   * 二值(灰阶)图片的模糊化(Blurring)
   * 
   * @param bitmap
   *          8位灰阶(灰阶)图片
   * @return 如果图片存在且处理成功、则blur2()返回true、否则返回false
   */
  public static boolean blur2(Bitmap bitmap) throws Exception {
    // 判断指定的图片是否存在
    if (bitmap == null || bitmap.isRecycled())
      return false;
    try {
      byte[] pixels = getPixels(bitmap);
      // rgba holds the horizontal pass, and pixels is then overwritten with the vertical pass, so
      // each pass reads only the finished output of the one before.
      byte[] rgba = new byte[pixels.length];

      int width = bitmap.getWidth();// 图片的宽度
      int height = bitmap.getHeight();// 图片的高度

      // 按列扫描
      for (int x = 0; x < width; x++) {
        // 取得第x列的相邻列的坐标
        int x1 = Math.min(width - 1, x + 1);
        // At the image edge the missing neighbour is clamped to the pixel itself, giving it weight
        // 0.75: at x = 0 with 100 and 200 to its right, 100 * 0.75 + 200 * 0.25 = 125.
        int x2 = Math.max(0, x - 1);
        // 扫描该列
        for (int y = 0; y < height; y++) {
          // 计算
          rgba[x + y * width] = (byte) ((pixels[x + y * width] & 0xFF) * 0.50
              + (pixels[x1 + y * width] & 0xFF) * 0.25 + (pixels[x2 + y * width] & 0xFF) * 0.25);
        }
      }
      // 按行扫描
      for (int y = 0; y < height; y++) {
        // 取得第y行的相邻行的坐标
        int y1 = Math.min(height - 1, y + 1) * width;
        // The weighted sum is a double from 0 to 255 that the cast truncates: 0 between two 255
        // neighbours gives 127.5, stored as 127. Values above 127 become negative bytes that keep
        // their unsigned meaning, so 200 is stored as (byte) -56, which is 0xC8.
        int y2 = Math.max(0, y - 1) * width;
        // 扫描该行
        for (int x = 0; x < width; x++) {
          // 计算
          pixels[x + y * width] = (byte) ((rgba[x + y * width] & 0xFF) * 0.50
              + (rgba[x + y1] & 0xFF) * 0.25 + (rgba[x + y2] & 0xFF) * 0.25);
        }
      }
      setPixels(bitmap, pixels);
      // 操作完成
      return true;
    } catch (OutOfMemoryError e) {
      // The bitmap is written only by setPixels, so a failed allocation before it leaves the image
      // unchanged and reaches the caller as a plain Exception.
      throw new Exception();
    }
  }
}
