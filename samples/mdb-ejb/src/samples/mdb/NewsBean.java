package samples.mdb;

/**
 * The sample bean as NewsBean: a class of its own, as the container pools a bean's instances by
 * class.
 */
public class NewsBean extends TaskBean
{
}
