// Stand-in for the crash-report SDK's kit, under the name the app calls (a crash-report service
// is not rebuilt here): it holds nothing.
package com.a.a;

public class a_2 {
}
