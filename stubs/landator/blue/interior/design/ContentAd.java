// Stand-in for the ad network's content ad, which is not rebuilt here: the photo viewers only
// declare a field of this type.
package landator.blue.interior.design;

public class ContentAd
{
}
