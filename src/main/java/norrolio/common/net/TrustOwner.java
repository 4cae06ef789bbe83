package norrolio.common.net;

/**
 * Owner of a TrustAllManager.
 */
interface TrustOwner
{
}
