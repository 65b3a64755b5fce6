// Stand-in for eightbitlab BlurView's BlurAlgorithm (not served).
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
