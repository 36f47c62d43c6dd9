// Stand-in for the host platform: the portal's initial-version service.
package kd.bos.portal.service;

public interface InitailVersionService {
    boolean isInitailVersion(int version);
}
