package org.midenex.common;

import java.awt.geom.Rectangle2D;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.List;

/**
 * Public interface for representing an Incremental TIN data structure.
 */
public interface IIncrementalTin {

    /**
     * Fast clear that removes all data.
     */
    void clear();

    /**
     * Count and return the number of edges and triangles on this TIN.
     *
     * @return an instance with non-negative values
     */
    TriangleCount countTriangles();

    /**
     * Unlike clear(), dispose releases the TIN's resources, and the instance is not meant to be
     * used afterwards.
     */
    void dispose();

    /**
     * Get the limits of data in this TIN.
     *
     * @return a 2D rectangle, possibly empty
     */
    Rectangle2D getBounds();

    /**
     * Gets a list of edges in which each edge with a unique index appears once.
     *
     * @return a list of edges
     */
    List<IQuadEdge> getEdges();

    Iterator<IQuadEdge> getEdgeIterator();
    
    Iterable<IQuadEdge> edges();
    
    Iterable<SimpleTriangle> triangles();

    int getMaximumEdgeAllocationIndex();

    double getNominalPointSpacing();

    Thresholds getThresholds();

    List<IQuadEdge> getPerimeter();

    INeighborEdgeLocator getNeighborEdgeLocator();

    IIncrementalTinNavigator getNavigator();

    INeighborhoodPointsCollector getNeighborhoodPointsCollector();

    IIntegrityCheck getIntegrityCheck();

    boolean add(Vertex v);

    boolean add(List<Vertex> list, IMonitorWithCancellation monitor);

    void preAllocateEdges(int expectedNumberOfPoints);

    void printDiagnostics(PrintStream printstream);

    List<Vertex> getVertices();

    /**
     * Until a first non-degenerate triangle bootstraps the TIN, added vertices are only held and
     * no edges exist.
     */
    boolean isBootstrapped();

    boolean isConformant();

    void printEdges(PrintStream printStream);

    boolean remove(Vertex vertex);

    void setResolutionRuleForMergedVertices(
            VertexMergerGroup.ResolutionRule resolutionRule);

    void addConstraints(List<IConstraint> list, boolean bln);

    List<IConstraint> getConstraints();

    IConstraint getConstraint(int i);

    int getSyntheticVertexCount();

    /**
     * The inserted vertex is synthetic and is counted by getSyntheticVertexCount.
     */
    Vertex splitEdge(IQuadEdge edge, double dblSplitZ, boolean includeExistingZ);

    IConstraint getRegionConstraint(IQuadEdge candidateEdge);

    IConstraint getLinearConstraint(IQuadEdge candidateEdge);

    Iterable<Vertex> vertices();
}
