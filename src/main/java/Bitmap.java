import javax.microedition.lcdui.Image;

public class Bitmap {
  private Image image;
  static String imageExtension = "png";

  /**
   * Constuctor for Bitmap
   *
   * @param image Image object
   */
  public Bitmap(Image image) {
    this.image = image;
  }

  public Image getImage() {
    return image;
  }

  /**
   * Returns the Graphics object for this Bitmap
   *
   * @return The Graphics object
   */
  public CanvasPainter getGraphics() {
    if (image == null)
      return null;
    return new CanvasPainter(image.getGraphics());
  }

  /**
   * Returns the width of this bimap
   *
   * @return The width
   */
  public int getWidth() {
    if (image == null)
      return -1;
    return image.getWidth();
  }

  /**
   * Returns the height of this bimap
   *
   * @return The height
   */
  public int getHeight() {
    if (image == null)
      return -1;
    return image.getHeight();
  }

  /**
   * Loads an icon with a certain name
   *
   * @param path the path of the icon
   */
  static Bitmap loadResource(String path) {
    // This returns null when loading fails for any reason. A path without the extension gets
    // ".png" added, and every path is treated as a resource from the root of the jar.
    Bitmap image = null;
    try {
      if (path.toLowerCase().endsWith("."+imageExtension))
        image = new Bitmap(Image.createImage("/"+path));
      else
        image = new Bitmap(Image.createImage("/"+path+".png"));
    } catch (Exception e) {}
    return image;
  }

  /**
   * Creates a bimap with a certain size.
   *
   * @param width - The bitmap width
   * @param height - The bitmap height
   */
  static Bitmap create(int width, int height) {
    return new Bitmap(Image.createImage(width,height));
  }

  /**
   * Creates a bimap from an array of bytes.
   *
   * @param data - The array of bytes
   */
  static Bitmap decode(byte[] data) {
    return new Bitmap(Image.createImage(data, 0, data.length));
  }

  /**
   * Creates a bimap from an array of bytes.
   *
   * @param data - The array of bytes
   */
  static Bitmap decodeRange(byte[] data, int offset, int length) {
    return new Bitmap(Image.createImage(data, offset, length));
  }

  /**
   * Obtains a crop of an image.
   *
   * @param source The image to crop
   * @param left The distance from the left side of the image
   * @param top The distance from the top of the image
   * @param width The width of the crop
   * @param height The height of the crop
   * @return The cropped bitmap, or null on failure
   */
  static Bitmap cropOf(Bitmap source, int left, int top, int width, int height) {
    // cropImage is static, so source is used only as its first argument.
    return source.cropImage(source,left,top,width,height);
  }

  /**
   * Dispose the bitmap (frees up memory)
   */
  public void dispose() {
    image = null;
  }

  /**
   * Returns if it is an animated bitmap
   */
  public static boolean isAnimated() {
    return false;
  }

  /**
   * Pixels whose RGB exactly equals the given value become fully transparent. Every other pixel
   * keeps its alpha.
   */
  public void makeTransparent(int rgb) {
    int height = getHeight();
    int width = getWidth();
    int[] pix = new int[width * height];
    int alpha = 0;
    int pixelRgb;
    int r;
    int g;
    int b;
    getImage().getRGB(pix,0,width,0,0,width,height);
    for (int i = 0; i < pix.length; i++) {
      alpha = pix[i];
      // The signed shift keeps the sign, so an opaque alpha of 0xFF comes out as -1. Multiplying
      // by 0x01000000 below restores the same top byte.
      alpha = (alpha & 0xFF000000) >> 24;
      r = (pix[i] & 0x00FF0000) >> 16;
      g = (pix[i] & 0x0000FF00) >> 8;
      b = pix[i] & 0x000000FF;
      pixelRgb = 65536 * r + 256 * g + b;
      if (pixelRgb == rgb)
        alpha = 0;
      pix[i] = 0x01000000 * alpha + 0x00010000 * r + 0x00000100 * g + b;
    }
    // The image is replaced by a new mutable-free RGB image, so any Graphics taken from the old
    // image no longer affects this bitmap.
    image = Image.createRGBImage(pix,width,height,true);
  }

  public void setAlpha(int alpha) {
  }

  /**
   * Obtains a crop of an image.
   *
   * @param source The image to crop
   * @param left The distance from the left side of the image
   * @param top The distance from the top of the image
   * @param width The width of the crop
   * @param height The height of the crop
   * @return The cropped bitmap, or null on failure
   */
  public static Bitmap cropImage(Bitmap source, int left, int top, int width, int height) {
    int intArray[];
    try {
      Image src=source.getImage();
      intArray=new int[width * height];
      // The crop must lie inside the source image. Any failure, including a null source, returns
      // null.
      src.getRGB(intArray, 0, width, left, top, width, height);
      return new Bitmap(Image.createRGBImage(intArray, width, height, true));
    } catch(Exception e) {
      return null;    
    }
  }
}
