package unnamed;

/**
 * Marks an object that a ReportFormatter can take as its observer.
 */
public interface ReportObserver {
}
