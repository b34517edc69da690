// Part of the platform stand-in: the base of an entity's operation service plug-ins (its save
// steps). The platform calls them for the operations that the form metadata registers them on
// (opplugins), after the operation has stored its records.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
