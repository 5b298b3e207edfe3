package fr.evvoto.panosp.image;

/**
 * The crop chosen in {@link ImageCropView}: the view transform and crop frame as fractions of the
 * view size, and the four crop corners as UVs of the source bitmap (top-left, top-right,
 * bottom-left, bottom-right).
 */
public final class ImageCropResult {
    private final String sourceUri;
    private final float translationX;
    private final float translationY;
    private final float scale;
    private final float rotationDegrees;
    private final float cropCenterX;
    private final float cropCenterY;
    private final float cropWidth;
    private final float cropHeight;
    private final float targetAspectRatio;
    private final float[] uvs;

    public ImageCropResult(String sourceUri,
                           float translationX, float translationY,
                           float scale, float rotationDegrees,
                           float cropCenterX, float cropCenterY,
                           float cropWidth, float cropHeight,
                           float targetAspectRatio,
                           float topLeftU, float topLeftV,
                           float topRightU, float topRightV,
                           float bottomLeftU, float bottomLeftV,
                           float bottomRightU, float bottomRightV) {
        this.sourceUri = sourceUri;
        this.translationX = translationX;
        this.translationY = translationY;
        this.scale = scale;
        this.rotationDegrees = rotationDegrees;
        this.cropCenterX = cropCenterX;
        this.cropCenterY = cropCenterY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.targetAspectRatio = targetAspectRatio;
        // Packed in argument order, so uvs[0..1] is top-left and uvs[6..7] is bottom-right.
        this.uvs = new float[] {topLeftU, topLeftV, topRightU, topRightV,
                bottomLeftU, bottomLeftV, bottomRightU, bottomRightV};
    }

    /**
     * The URI of the picture that was cropped; the UVs are fractions of its decoded pixels.
     */
    public String getSourceUri() {
        return sourceUri;
    }

    /**
     * The eight UVs in corner order: top-left x,y, top-right x,y, bottom-left x,y, bottom-right
     * x,y; a copy, so the result stays immutable.
     */
    public float[] getUvs() {
        return uvs.clone();
    }
}
