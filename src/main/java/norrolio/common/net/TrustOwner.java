package norrolio.common.net;

/**
 * Owner of a PlatformTrustManager.
 */
interface TrustOwner
{
}
