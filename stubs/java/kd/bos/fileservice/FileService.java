// Stand-in for the platform's file service: stores a file and answers its path.
package kd.bos.fileservice;

public interface FileService {
    String upload(FileItem item);
}
