// urls of special files

public class UrlConstants {

/**
 * Sets UrlLoader's static URL fields: a few get local file pages and the rest get null. Each call
 * therefore resets every field named here, whatever was set since.
 */
static void initUrls()
{
 UrlLoader.urlSlot1 = null ;
 UrlLoader.urlSlot2 = null ;
 UrlLoader.urlSlot3 = null ;
 UrlLoader.urlSlot4 = null ;
 UrlLoader.urlRetryPage = "file://m_rrt.htm" ;

 UrlLoader.urlSlot6 = null ;
 UrlLoader.urlSlot7 = null ;
 UrlLoader.urlSlot8 = null ;

 UrlLoader.urlSlot9 = null ;
 UrlLoader.urlSlot10 = null ;
 UrlLoader.urlHttpError = "file://m_ht_er.htm" ;
 UrlLoader.urlSlot12 = null ;
 UrlLoader.urlRetryError = "file://m_rrt_er.htm" ;

 UrlLoader.urlNoData = "file://m_nodt.htm" ;
 UrlLoader.urlMphp = "file://m_mphp.htm" ;
 UrlLoader.urlMphp2 = "file://m_mphp2.htm" ;
 UrlLoader.urlRtError = "file://m_rt_er.htm" ;

 UrlLoader.urlSlot18 = null ;
 UrlLoader.urlSlot19 = null ;
 UrlLoader.urlSlot20 = null ;
 UrlLoader.urlSlot21 = null;
 UrlLoader.urlSlot22 = null ;
 UrlLoader.urlSlot23 = null ;

 UrlLoader.urlSlot24 = null ;
 UrlLoader.urlSlot25 = null ;
 UrlLoader.urlSlot26 = null ;
 UrlLoader.urlSlot27 = null ;
 UrlLoader.urlSlot28 = null ;
}

}
