/*
 * Wraps a core-runtime moc so that each read through it first passes the facade's model-read
 * permission check and then forwards to the wrapped moc unchanged. Each checked method names
 * itself to the facade as a string under coreRuntime.ownedMoc or coreRuntime.ownedModel. Models
 * made by instantiateModel are wrapped the same way, so the check carries over from the moc to its
 * models. close on either wrapper forwards without any check.
 */
package dev.calnolix.adapter.cubism;

import dev.calnolix.sdk.cubism.core.MocConsistency;
import dev.calnolix.sdk.cubism.core.MocVersion;
import dev.calnolix.sdk.cubism.core.OwnedCanvasInfo;
import dev.calnolix.sdk.cubism.core.OwnedDeformer;
import dev.calnolix.sdk.cubism.core.OwnedDrawable;
import dev.calnolix.sdk.cubism.core.OwnedGlue;
import dev.calnolix.sdk.cubism.core.OwnedMoc;
import dev.calnolix.sdk.cubism.core.OwnedModel;
import dev.calnolix.sdk.cubism.core.OwnedParameter;
import dev.calnolix.sdk.cubism.core.OwnedPart;

import java.util.List;

final class PermissionCheckedOwnedMoc implements OwnedMoc {
    private final CubismFacadeImpl facade;
    private final OwnedMoc delegate;

    PermissionCheckedOwnedMoc(CubismFacadeImpl facade, OwnedMoc delegate) {
        this.facade = facade;
        this.delegate = delegate;
    }

    @Override
    public MocVersion version() {
        check("version");
        return delegate.version();
    }

    @Override
    public MocConsistency consistency() {
        check("consistency");
        return delegate.consistency();
    }

    @Override
    public long nativeHandle() {
        check("nativeHandle");
        return delegate.nativeHandle();
    }

    @Override
    public OwnedModel instantiateModel() {
        check("instantiateModel");
        // The new model is wrapped so that its own reads stay checked; returning the delegate's
        // model directly would let callers skip requireModelRead.
        return new Model(facade, delegate.instantiateModel());
    }

    @Override
    public void close() {
        // Closing is not checked, so a caller without read permission can still release the
        // wrapped moc.
        delegate.close();
    }

    /**
     * Builds the permission key from the method name, so check("version") asks for
     * coreRuntime.ownedMoc.version. Every caller runs this before touching the delegate.
     */
    private void check(String method) {
        facade.requireModelRead("coreRuntime.ownedMoc." + method);
    }

    /**
     * The record keeps the facade as a component so that its own check can reach requireModelRead.
     */
    private record Model(CubismFacadeImpl facade, OwnedModel delegate) implements OwnedModel {

        @Override
        public long nativeHandle() {
            check("nativeHandle");
            return delegate.nativeHandle();
        }

        @Override
        public OwnedCanvasInfo canvasInfo() {
            check("canvasInfo");
            return delegate.canvasInfo();
        }

        @Override
        public List<OwnedParameter> parameters() {
            check("parameters");
            // The lists come straight from the delegate and are not copied here.
            return delegate.parameters();
        }

        @Override
        public List<OwnedPart> parts() {
            check("parts");
            return delegate.parts();
        }

        @Override
        public List<OwnedDrawable> drawables() {
            check("drawables");
            return delegate.drawables();
        }

        @Override
        public List<OwnedGlue> glues() {
            check("glues");
            return delegate.glues();
        }

        @Override
        public List<OwnedDeformer> deformers() {
            check("deformers");
            return delegate.deformers();
        }

        @Override
        public void update() {
            check("update");
            delegate.update();
        }

        @Override
        public void close() {
            // As with the moc, closing a model skips the permission check.
            delegate.close();
        }

        private void check(String method) {
            // For example, check("update") asks for coreRuntime.ownedModel.update.
            facade.requireModelRead("coreRuntime.ownedModel." + method);
        }
    }
}
