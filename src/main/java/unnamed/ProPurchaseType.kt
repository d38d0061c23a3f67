/*
 * Names two purchase types, PRO_IAP and PRO_SUB.
 */
package unnamed

enum class ProPurchaseType {
	PRO_IAP,
	PRO_SUB,
}
