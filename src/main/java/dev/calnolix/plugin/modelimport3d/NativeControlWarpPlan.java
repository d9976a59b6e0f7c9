/*
 * Fits the control-driven vertex deltas of visible partitions to small bilinear warp grids and
 * gathers them into a plan for native authoring. prepare first builds one padded frame per
 * body-part or appearance group from neutral projected positions. It then snaps a power-of-two
 * local frame per partition and tries grids of 2, 4, 8, 16 and 32 cells until every active control
 * sample fits within MAX_RESIDUAL_PIXELS, charging the grid points against a shared coordinate
 * budget. Solved patches are stored in a FitCache so a later call with the same cache can reuse
 * them, and fit, basis and solve do the least-squares work.
 */
package dev.calnolix.plugin.modelimport3d;

import dev.calnolix.plugin.modelimport3d.viewer.ViewerScene;
import dev.calnolix.sdk.cubism.model.Point2;
import dev.calnolix.sdk.cubism.model.WarpGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class NativeControlWarpPlan {
    static final double MAX_RESIDUAL_PIXELS = 2.0;
    static final long MAX_AUTHORED_COORDINATE_BYTES = 256L << 20;
    static final long BYTES_PER_POINT = 8L;
    /**
     * 256 MiB at 8 bytes per point gives 33,554,432 points, shared by geometry slots and control
     * slots in checkBudget.
     */
    static final long MAX_CONTROL_SAMPLES = MAX_AUTHORED_COORDINATE_BYTES / BYTES_PER_POINT;
    /**
     * One fitted key: the grid control points for one control sample's parameter and key value,
     * plus the worst reconstruction error of that fit.
     */
    record Key(String parameter, float value, List<Point2> controls, double residualPixels) {
        Key{controls=List.copyOf(controls);}
    }
    /**
     * The partition index, the cells per axis, and the local frame's origin and span in
     * group-frame units.
     */
    record Patch(int partition, int cells, Point2 origin, Point2 span, List<Key> keys) { Patch{keys=List.copyOf(keys);} }
    record Plan(List<ViewerScene.Control> controls, List<Patch> patches, long controlSamples, double maximumResidualPixels) {
        Plan{controls=List.copyOf(controls); patches=List.copyOf(patches);}
    }
    /// Per-partition local-warp fit failure carrying its source mesh and triangles.
    static final class FitFailure extends IllegalArgumentException {
        final int sourceMesh;
        final List<Integer> triangles;
        FitFailure(int sourceMesh, List<Integer> triangles, String message) {
            super(message);
            this.sourceMesh = sourceMesh;
            this.triangles = triangles;
        }
    }

    /**
     * The four grid node indices and bilinear weights that reconstruct one input point.
     */
    private record Basis(int[] ids,double[] weights){}

    /// Cache of solved local-warp fits keyed by source mesh and source triangles.
    record CacheKey(int sourceMesh, List<Integer> triangles) { CacheKey { triangles = List.copyOf(triangles); } }
    /**
     * Entries outlive a single prepare call when the same instance is passed again, and they are
     * written only for partitions with non-empty source triangles. The key copies its triangle
     * list, so later edits to the caller's list cannot change its hash.
     */
    static final class FitCache {
        private final Map<CacheKey, Patch> patches = new HashMap<>();
    }
    /// Partitions whose fit fails are collected and reported together
    /// (first thrown, rest suppressed).
    static Plan prepare(ViewerScene scene, NativeCharacterPlan.Plan geometry) { return prepare(scene, geometry, new FitCache()); }
    static Plan prepare(ViewerScene scene, NativeCharacterPlan.Plan geometry, FitCache cache) {
        // With no scene controls the geometry is never examined.
        if(scene.controls().isEmpty()) return new Plan(List.of(),List.of(),0,0);
        var frames=new HashMap<String,NativeCharacterAuthoring.Frame>();
        var camera=geometry.camera();
        // When a roll is requested, a point built from the camera center, scale and pivot (with
        // the y term subtracted) is taken off every projected position; otherwise both offsets are
        // zero.
        float ox=geometry.request().roll().isPresent()?(float)(camera.centerX()+camera.scale()*camera.pivot().x()):0,oy=geometry.request().roll().isPresent()?(float)(camera.centerY()-camera.scale()*camera.pivot().y()):0;
        // This first pass covers every partition, visible or not, so a group's frame does not
        // depend on visibility.
        for(var partition:geometry.partitions()){
            var mesh=scene.meshes().get(partition.sourceMeshIndex());
            var group=mesh.bodyPart().isBlank()?mesh.appearanceGroup():mesh.bodyPart();
            var frame=frames.computeIfAbsent(group,ignored->new NativeCharacterAuthoring.Frame());
            var projected=SurfaceProjection.project(partition.positions(),camera,new SurfaceProjection.Pose(0,0));
            for(var v:projected.positions()) frame.include(v.x()-ox,v.y()-oy);
        }
        // Padding runs only after all points of every group have been included.
        frames.values().forEach(NativeCharacterAuthoring.Frame::pad);
        var patches=new ArrayList<Patch>();
        var failures=new ArrayList<FitFailure>();
        long count=0;double maximum=0;
        for(int partitionIndex=0;partitionIndex<geometry.partitions().size();partitionIndex++){var partition=geometry.partitions().get(partitionIndex);var mesh=scene.meshes().get(partition.sourceMeshIndex());
            if(!mesh.visible()||mesh.controlSamples().isEmpty())continue;
            var group=mesh.bodyPart().isBlank()?mesh.appearanceGroup():mesh.bodyPart();var frame=frames.get(group);
            var cacheKey=new CacheKey(partition.sourceMeshIndex(),partition.sourceTriangles());
            // A cache hit skips projection and fitting, but still adds its residuals and grid
            // points to the totals and is stored under the current partition index.
            Patch cached=partition.sourceTriangles().isEmpty()?null:cache.patches.get(cacheKey);
            if(cached!=null){
                for(var previous:cached.keys()) maximum=Math.max(maximum,previous.residualPixels());
                count+=(long)(cached.cells()+1)*(cached.cells()+1)*(cached.keys().size()+1);
                checkBudget(count,geometry.totalKeyformSlots());
                patches.add(new Patch(partitionIndex,cached.cells(),cached.origin(),cached.span(),cached.keys()));
                continue;
            }
            var neutral=SurfaceProjection.project(partition.positions(),camera,new SurfaceProjection.Pose(0,0)).positions();
            // Positions are normalised so that 0..1 spans the padded frame of the mesh's group.
            var anatomicalInputs=neutral.stream().map(neutralPoint->new Point2((neutralPoint.x()-ox-frame.minX)/(frame.maxX-frame.minX),(neutralPoint.y()-oy-frame.minY)/(frame.maxY-frame.minY))).toList();
            double minX=anatomicalInputs.stream().mapToDouble(Point2::x).min().orElseThrow(),maxX=anatomicalInputs.stream().mapToDouble(Point2::x).max().orElseThrow();
            double minY=anatomicalInputs.stream().mapToDouble(Point2::y).min().orElseThrow(),maxY=anatomicalInputs.stream().mapToDouble(Point2::y).max().orElseThrow();
            // Pad the bounds by one frame unit and snap the local frame to power-of-two values.
            double padX=1d/(frame.maxX-frame.minX),padY=1d/(frame.maxY-frame.minY);
            float[] fx=dyadicFrame(minX,maxX,padX),fy=dyadicFrame(minY,maxY,padY);
            Point2 origin=new Point2(fx[0],fy[0]),span=new Point2(fx[1],fy[1]);
            var inputs=anatomicalInputs.stream().map(anatomicalPoint->new Point2((anatomicalPoint.x()-origin.x())/span.x(),(anatomicalPoint.y()-origin.y())/span.y())).toList();
            var active=new ArrayList<ViewerScene.ControlSample>();
            // A sample is active if any mapped slot moves by more than 1e-7, summed over its three
            // delta components. The slot-count check runs only while slots are tested, so it never
            // fires on an empty mapping.
            for(var sample:mesh.controlSamples()) if(partition.sourceSlotMapping().stream().anyMatch(slot->{
                if(sample.deltas().length!=mesh.positions().length) throw new IllegalArgumentException("source control slot count differs");
                return Math.abs(sample.deltas()[slot*3])+Math.abs(sample.deltas()[slot*3+1])+Math.abs(sample.deltas()[slot*3+2])>1e-7;
            })) active.add(sample);
            if(active.isEmpty()) continue;
            List<Key> keys=List.of();int cells=2;
            // Cells double from 2 to 32. If no level passes, the loop ends with cells at 64, which
            // the failure check below detects.
            for(;cells<=32;cells*=2){var fits=new ArrayList<Key>();double worst=0;
                for(var sample:active){var dx=new double[inputs.size()];var dy=new double[inputs.size()];
                    for(int i=0;i<inputs.size();i++){int slot=partition.sourceSlotMapping().get(i);
                        // Scene deltas scaled into local warp units; y is flipped to screen-down.
                        dx[i]=sample.deltas()[slot*3]*camera.scale()/((frame.maxX-frame.minX)*span.x());dy[i]=-sample.deltas()[slot*3+1]*camera.scale()/((frame.maxY-frame.minY)*span.y());}
                    // Once one sample exceeds the limit the level has failed, so the remaining
                    // samples are not fitted at this size.
                    var fit=fit(inputs,dx,dy,cells,(frame.maxX-frame.minX)*span.x(),(frame.maxY-frame.minY)*span.y());fits.add(new Key(sample.controlId(),sample.key(),fit.points,fit.residual));worst=Math.max(worst,fit.residual);if(worst>MAX_RESIDUAL_PIXELS)break;}
                keys=List.copyOf(fits);if(worst<=MAX_RESIDUAL_PIXELS)break;
            }
            // A failing partition is recorded rather than thrown, so the other partitions still
            // get fitted. The named control is the worst among the keys fitted at 32 cells.
            if(cells>32){failures.add(new FitFailure(partition.sourceMeshIndex(),partition.sourceTriangles(),"Source controls cannot fit native Warp within 2px for partition "+partitionIndex+" source="+mesh.name()+"; control="+keys.stream().max(Comparator.comparingDouble(Key::residualPixels)).orElseThrow().parameter()+"; residual="+keys.stream().mapToDouble(Key::residualPixels).max().orElse(0)));continue;}
            // Each patch costs (cells+1)² points for each key plus one. For example, 4 cells with
            // 3 keys adds 25·4 = 100.
            for(var key:keys)maximum=Math.max(maximum,key.residualPixels());count+=(long)(cells+1)*(cells+1)*(keys.size()+1);checkBudget(count,geometry.totalKeyformSlots());
            Patch patch=new Patch(partitionIndex,cells,origin,span,keys);patches.add(patch);
            if(!partition.sourceTriangles().isEmpty()) cache.patches.put(cacheKey,patch);
        }
        if(!failures.isEmpty()){var first=failures.get(0);for(int i=1;i<failures.size();i++)first.addSuppressed(failures.get(i));throw first;}
        // Only controls that drive a fitted key or the opacity of a visible mesh are kept, in the
        // scene's original order.
        var used=new HashSet<String>();for(var patch:patches)for(var key:patch.keys())used.add(key.parameter());for(var mesh:scene.meshes())if(mesh.visible())for(var factor:mesh.opacityControls())used.add(factor.controlId());
        return new Plan(scene.controls().stream().filter(c->used.contains(c.id())).toList(),patches,count,maximum);
    }
    /**
     * The size is four times the largest power of two not above the padded extent, and the origin
     * is snapped down to a quarter of that size. For example, min=0.2, max=0.5 and pad=0.05 give
     * extent 0.4, size 1, step 0.25 and origin 0, which contains 0.15..0.55.
     */
    static float[] dyadicFrame(double min,double max,double pad){double extent=max-min+2*pad;
        if(!Double.isFinite(extent)||extent<=0) throw new IllegalArgumentException("Invalid local warp extent");
        double size=Math.scalb(1,Math.getExponent(extent)+2),step=size/4;
        float origin=(float)(Math.floor((min-pad)/step)*step),span=(float)size;
        if(!Float.isFinite(origin)||!Float.isFinite(span)||span<=0||origin>min-pad||origin+(double)span<max+pad) throw new IllegalArgumentException("Local warp frame cannot contain source bounds");
        return new float[]{origin,span};}
    static void checkBudget(long controlSlots,long geometrySlots){
        // The subtraction form keeps the sum of both slot counts from overflowing while enforcing
        // that it stays within MAX_CONTROL_SAMPLES.
        long available=MAX_CONTROL_SAMPLES;if(controlSlots<0||geometrySlots<0||geometrySlots>available||controlSlots>available-geometrySlots)
            throw new IllegalArgumentException("Native authored coordinate budget exceeded: geometrySlots="+geometrySlots+", controlSlots="+controlSlots+", bytesPerPoint="+BYTES_PER_POINT+", maximumBytes="+MAX_AUTHORED_COORDINATE_BYTES);
    }
    private record Fit(List<Point2> points,double residual){}
    /**
     * x and y displacements are solved separately. Each control point is its identity grid
     * position plus the solved displacement, laid out row by row with cells+1 points per row.
     */
    private static Fit fit(List<Point2> inputs,double[] dx,double[] dy,int cells,double sx,double sy){var basis=inputs.stream().map(point->basis(point.x(),point.y(),cells)).toArray(Basis[]::new);int count=(cells+1)*(cells+1);double[] x=solve(basis,dx,count),y=solve(basis,dy,count);var points=new ArrayList<Point2>();for(int j=0;j<=cells;j++)for(int i=0;i<=cells;i++){int id=j*(cells+1)+i;points.add(new Point2((float)((double)i/cells+x[id]),(float)((double)j/cells+y[id])));}
        // The residual is the largest error over all inputs, scaled by sx and sy back into the
        // units of the projected positions.
        double residual=0;for(int i=0;i<basis.length;i++){double px=0,py=0;var entry=basis[i];for(int k=0;k<4;k++){px+=x[entry.ids[k]]*entry.weights[k];py+=y[entry.ids[k]]*entry.weights[k];}residual=Math.max(residual,Math.hypot((px-dx[i])*sx,(py-dy[i])*sy));}
        return new Fit(List.copyOf(points),residual);}
    /**
     * Gives (cells+1)² evenly spaced points in the same row-major order that fit produces.
     */
    static WarpGrid identity(int cells){var points=new ArrayList<Point2>();for(int y=0;y<=cells;y++)for(int x=0;x<=cells;x++)points.add(new Point2((float)x/cells,(float)y/cells));return new WarpGrid(cells,cells,true,points);}
    /**
     * Coordinates are clamped to the grid, and the cell index is capped at cells-1 so u=1 falls in
     * the last cell with fraction 1. For example, with cells=2, u=0.75 and v=0.25 give x=1.5,
     * y=0.5, base 1, nodes 1, 2, 4 and 5, each weighted 0.25.
     */
    private static Basis basis(double u,double v,int cells){double x=Math.max(0,Math.min(cells,u*cells)),y=Math.max(0,Math.min(cells,v*cells));int ix=Math.min(cells-1,(int)x),iy=Math.min(cells-1,(int)y);x-=ix;y-=iy;int base=iy*(cells+1)+ix;return new Basis(new int[]{base,base+1,base+cells+1,base+cells+2},new double[]{(1-x)*(1-y),x*(1-y),(1-x)*y,x*y});}
    /**
     * Solves the ridge-regularised normal equations (BᵀB + ridge·I)c = Bᵀv. diag holds the exact
     * diagonal of that matrix, which serves as a Jacobi preconditioner. Nodes touched by no input
     * get only the ridge term, so their displacement stays at zero.
     */
    private static double[] solve(Basis[] basis,double[] values,int count){double ridge=1e-9,tol=1e-18;double[] rhs=new double[count],diag=new double[count];Arrays.fill(diag,ridge);for(int i=0;i<basis.length;i++){var entry=basis[i];for(int k=0;k<4;k++){rhs[entry.ids[k]]+=entry.weights[k]*values[i];diag[entry.ids[k]]+=entry.weights[k]*entry.weights[k];}}
        // All-zero right-hand sides return zero displacement directly.
        double[] x=new double[count],r=rhs.clone(),z=new double[count],p=new double[count];for(int i=0;i<count;i++)p[i]=z[i]=r[i]/diag[i];double rz=dot(r,z),initial=dot(rhs,rhs);if(initial==0)return x;
        // Preconditioned conjugate gradient that applies BᵀB through the basis entries without
        // building the matrix. It stops after min(4000, 8·count) iterations, when the curvature is
        // not positive, or when the squared residual drops below max(1e-18, initial·1e-14).
        for(int iter=0;iter<Math.min(4000,count*8);iter++){double[] ap=new double[count];for(int i=0;i<count;i++)ap[i]=ridge*p[i];for(var entry:basis){double v=0;for(int k=0;k<4;k++)v+=entry.weights[k]*p[entry.ids[k]];for(int k=0;k<4;k++)ap[entry.ids[k]]+=entry.weights[k]*v;}double den=dot(p,ap);if(!(den>0))break;double alpha=rz/den;for(int i=0;i<count;i++){x[i]+=alpha*p[i];r[i]-=alpha*ap[i];}if(dot(r,r)<=Math.max(tol,initial*1e-14))break;for(int i=0;i<count;i++)z[i]=r[i]/diag[i];double next=dot(r,z),beta=next/rz;for(int i=0;i<count;i++)p[i]=z[i]+beta*p[i];rz=next;}
        // Any NaN or infinite displacement rejects the whole fit.
        for(double value:x)if(!Double.isFinite(value))throw new IllegalArgumentException("nonfinite native control fit");return x;}
    private static double dot(double[] a,double[] b){double v=0;for(int i=0;i<a.length;i++)v+=a[i]*b[i];return v;}
    private NativeControlWarpPlan(){}
}
