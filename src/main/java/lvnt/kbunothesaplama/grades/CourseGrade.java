/*
 * Holds one saved course's name, points, minimum grade and final-exam state, and is serialized by
 * Gson into the saved grade list.
 */
package lvnt.kbunothesaplama.grades;

import com.google.gson.annotations.SerializedName;

public class CourseGrade {

    /**
     * These SerializedName keys are the JSON names in the stored preference string; renaming one
     * means previously saved values for that field are no longer read.
     */
    @SerializedName("f_puan")
    private byte finalScore = 0;
    @SerializedName("final_girildi")
    private boolean finalEntered = false;
    @SerializedName("ders")
    private String courseName;
    /**
     * points is final and has no setter, and its byte type limits it, like finalScore, to
     * -128..127.
     */
    @SerializedName("puan")
    private final byte points;
    @SerializedName("min_not")
    private float minGrade;

    public CourseGrade(String courseName, byte points, byte minGrade)
    {
        this.courseName = courseName;
        this.points = points;
        // minGrade is stored as a float but accepts only byte input, both here and in setMinGrade.
        this.minGrade = minGrade;
    }

    public String getCourseName()
    {
        return courseName;
    }

    public byte getFinalScore()
    {
        return finalScore;
    }

    public float getMinGrade()
    {
        return minGrade;
    }

    public byte getPoints()
    {
        return points;
    }

    public boolean getFinalEntered()
    {
        return finalEntered;
    }

    public void setCourseName(String courseName)
    {
        this.courseName = courseName;
    }

    public void setFinalScore(byte finalScore)
    {
        this.finalScore = finalScore;
    }

    public void setFinalEntered(boolean finalEntered)
    {
        this.finalEntered = finalEntered;
    }

    public void setMinGrade(byte minGrade)
    {
        this.minGrade = minGrade;
    }
}
