/**
 * Receives progress and a yes/no check for each step.
 */
public interface ProgressListener
{

    public abstract void onProgress(int i);

    public abstract boolean confirmStep(int i, int j);
}
