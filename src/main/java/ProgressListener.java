/**
 * Receives progress by mode and answers whether a step may proceed.
 */
public interface ProgressListener
{

    public abstract void onProgress(int mode);

    public abstract boolean confirmStep(int mode, int direction);
}
