/*
 * Lists rights as constants, each holding a distinct power of two from 1 to 64, with None holding
 * zero.
 */
package coldfusion.exchange;

public enum EffectiveRights {
	None(0),
    CreateAssociated(1),
    CreateContents(2),
    CreateHierarchy(4),
    Delete(8),
    Modify(16),
    Read(32),
    ViewPrivateItems(64);

    private final int effectiveRights;

    EffectiveRights(int effectiveRights) {
        this.effectiveRights = effectiveRights;
    }

}
