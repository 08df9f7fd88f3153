/*
 * Pairs a detected FileType with a page count and renders them as small JSON, for example { "num":
 * 3, "ext": "TIF", "isImg": true }.
 */
package kr.pelridor.viewer;

public class FileInfo {
  FileType type;
  int num;

  public FileInfo(FileType type, int num) {
    this.type = type;
    this.num = num;
  }

  public String getExt() { return type.getExt(); }

  public FileType getType() { return type; }

  public boolean isImg() { return type.isImg(); }

  public int getNum() { return num; }

  public String toJson() {
    return String.format("{ \"num\": %d, \"ext\": \"%s\", \"isImg\": %b }",
        num, type.getExt(), type.isImg());
  }
}
