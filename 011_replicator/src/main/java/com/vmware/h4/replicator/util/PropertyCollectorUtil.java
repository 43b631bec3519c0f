/*
 * Builds VMODL TypeName values for binding classes, as the property collector specs need, using
 * the VMODL context of the shared VLSI client context.
 */
package com.vmware.h4.replicator.util;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;
import com.vmware.vlsi.client.SimpleContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PropertyCollectorUtil {
    @Autowired
    protected SimpleContext vlsiContext;

    /**
     * A new TypeName is created on every call.
     */
    public TypeName getTypeName(Class<?> clazz) {
        return new TypeNameImpl(new VmodlTypeImpl((Class) clazz, (VmodlContext) vlsiContext.getVmodlContext()));
    }
}
