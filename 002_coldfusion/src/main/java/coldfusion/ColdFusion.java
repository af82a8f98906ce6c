/*
 * Holds nothing; its private constructor keeps it from being instantiated.
 */
package coldfusion;

/**
 * Names the product's own message bundle (coldfusion/RB.properties) for code outside a class of
 * its own, such as the build date that Version reads.
 */
public final class ColdFusion {
    private ColdFusion() {
    }
}
