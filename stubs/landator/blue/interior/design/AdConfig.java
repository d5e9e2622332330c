// Stand-in for the ad network's settings, which are not rebuilt here: only the placement that the
// photo viewers ask AdLoader for.
package landator.blue.interior.design;

public class AdConfig
{
	public enum AdPlacement
	{
		CONTENT
	}
}
