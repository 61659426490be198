// Stand-in for the media library's period id.
package source

class MediaPeriodId(val uid: Any)
